package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import javax.swing.JFileChooser;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;

/**
 * The representatives' card (RepresentativeEditor): a card is stored as a CONTACTOS row of type R
 * together with its REPRESENTANTES row, which a later save updates instead of adding another, and
 * its Imprimir prints its card; the Docs. tab of the menu's card keeps its documents.
 */
class RepresentativeCardTest {

    @Test
    void aRepresentativeIsStoredWithItsOwnRow() throws Exception {
	CompanyCreationTest.mainDatabase("GESTREPCARD");
	CompanyCreationTest.create(1);
	try (Connection year = new EngineConnection("jdbc:bd4://GESTREPCARD_2026_1", "DBA", "SQL"); Statement st = year.createStatement()) {
	    RepresentativeEditor editor = new RepresentativeEditor(TreasuryJobsTest.context(year), new AccountingParams(year));
	    BaseForm card = editor.detailPanel;
	    card.newRecord();
	    card.getRow().set("CODIGO", 3);
	    assertEquals("Nombre fiscal", assertThrows(ValidationException.class, card::save).getMessage());
	    card.getRow().set("NOMBREF", "Ana Ruiz");
	    card.save();
	    card.getRow().set("NOMBREC", "Ana");
	    card.save();
	    assertEquals(List.of("R,3,Ana Ruiz,Ana"), CompanyCreationTest.rows(year, "SELECT TIPO,CODIGO,NOMBREF,NOMBREC FROM CONTACTOS WHERE TIPO = 'R'"));
	    assertEquals(List.of("R,3"), CompanyCreationTest.rows(year, "SELECT TIPO,CODIGO FROM REPRESENTANTES"));
	    // Its Imprimir opens "FichasRepresentantes": the card of each representative of the range, with its management data.
	    ProcedureRegistry2.registerProcedures();
	    ReportJob cards = (ReportJob) new ReleaseMenuCatalog().create("INF_FICHASREPRESENTANTES", TreasuryJobsTest.context(year), new AccountingParams(year));
	    DataRow params = cards.getFrame().getParams();
	    params.set("INICIO", 3);
	    params.set("FIN", 3);
	    params.set("GESTION", true);
	    String page = CompanyCreationTest.pdfPages(cards, params, year, java.io.File.createTempFile("fichasrep", ".pdf")).get(0);
	    for (String text : new String[] { "3AnaRuiz", "Nombrefiscal:AnaRuiz", "Nombrecomercial:Ana", "Datosdegestión" })
		assertTrue(page.replace(" ", "").contains(text), text + " in " + page);
	    // A label whose value is empty is left out (the representative has no commission).
	    assertTrue(!page.contains("Comisión:"), page);
	    // The menu's card (FRM_REPRESENTANTES) of representative 4: Añadir in its Docs. tab stores the file chosen under R, 4.
	    XDriver.addProcedure("FRM_DOCS", DocumentStore.class);
	    RepCommissionDialog window = RepCommissionDialogTest.typed(year, 4, "Luis Gil", "0");
	    assertEquals(List.of("R,4,nota.txt"), addDocument(window.representativeForm.tabs, "Docs.", year));
	}
	CompanyCreationTest.main.close();
    }

    /** Añadir in the tab of the card and nota.txt chosen, the documents kept in a folder of the test's: the rows of DOCCONTACTOS, once the document is stored. */
    static List<String> addDocument(TabbedPane tabs, String tab, Connection year) throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	System.setProperty("security.home", Files.createTempDirectory("programa").toString());
	try {
	    InvoiceDocumentJobsTest.click((Container) tabs.getComponentAt(tabs.indexOfTab(tab)), "A\u00f1adir");
	    JFileChooser chooser = DesktopStartTest.find(JFileChooser.class);
	    Path note = Files.writeString(Files.createTempDirectory("origen").resolve("nota.txt"), "Contrato firmado.");
	    EventQueue.invokeAndWait(() -> {
		chooser.setSelectedFile(note.toFile());
		chooser.approveSelection();
	    });
	    List<String> rows = List.of();
	    for (int i = 0; i < 200 && rows.isEmpty(); i++, Thread.sleep(50))
		rows = DesktopStartTest.onEdt(() -> CompanyCreationTest.rows(year, "SELECT TIPO,CODIGO,NOMBRE FROM DOCCONTACTOS"));
	    return rows;
	} finally {
	    System.clearProperty("security.home");
	}
    }
}
