package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;

/**
 * The representatives' card (RepresentativeEditor): a card is stored as a CONTACTOS row of type R
 * together with its REPRESENTANTES row, which a later save updates instead of adding another, and
 * its Imprimir prints its card.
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
	}
	CompanyCreationTest.main.close();
    }
}
