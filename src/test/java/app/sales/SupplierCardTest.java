package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;

/**
 * The suppliers' card (FRM_PROVEEDORES): a supplier is stored as a CONTACTOS row of type P together
 * with its PROVEEDORES row, which takes the payment method and discounts of its supplier type; the
 * card prints it alone; the suppliers' inquiry shows it, keeps its classification and lists its invoices with their delivery notes;
 * opened from the menu, the inquiry shows the first supplier and closes without a warning.
 */
class SupplierCardTest {

    @Test
    void aSupplierIsStoredWithItsOwnRow() throws Exception {
	CompanyCreationTest.mainDatabase("GESTSUPPCARD");
	CompanyCreationTest.create(1);
	try (Connection year = new EngineConnection("jdbc:bd4://GESTSUPPCARD_2026_1", "DBA", "SQL"); Statement st = year.createStatement()) {
	    st.executeUpdate("INSERT INTO FORMASPAGO (CODIGO,NOMBRE) VALUES (2,'Contado')");
	    st.executeUpdate("DELETE FROM PROVEEDOREST WHERE CODIGO = 1");
	    st.executeUpdate("INSERT INTO PROVEEDOREST (CODIGO,NOMBRE,FORMAPAGO,DTOCOM) VALUES (1,'General',2,3)");
	    ProcedureRegistry2.registerProcedures();
	    ReportJob[] printed = new ReportJob[1];
	    SupplierForm window = new SupplierForm(CustomerCardTest.printing(year, printed), new AccountingParams(year));
	    BaseForm card = window.detailPanel;
	    for (int code : new int[] { 5, 4 }) {
		card.newRecord();
		card.getRow().set("CODIGO", code);
		card.getRow().set("NOMBREF", code == 4 ? "Maderas Sur" : "Hierros Norte");
		card.setValue("TPORTES", 1);
		card.save();
	    }
	    // Imprimir prints the card of the supplier shown alone ("FichasProveedores").
	    window.print();
	    String page = CompanyCreationTest.pdfPages(printed[0], printed[0].getFrame().getParams(), year, java.io.File.createTempFile("fichaspro", ".pdf")).get(0);
	    assertTrue(page.contains("4  Maderas Sur") && !page.contains("Hierros Norte"), page);
	    assertEquals(List.of("P,4,Maderas Sur"), CompanyCreationTest.rows(year, "SELECT TIPO,CODIGO,NOMBREF FROM CONTACTOS WHERE TIPO = 'P' AND CODIGO = 4"));
	    assertEquals(List.of("P,4,1,2,3.00"), CompanyCreationTest.rows(year, "SELECT TIPO,CODIGO,TIPOG,FORMAPAGO,DTOCOM FROM PROVEEDORES WHERE CODIGO = 4"));
	    // The card's Menú opens "ProveedoresConsulta" on the supplier: its data, terms and classification.
	    SalesForm inquiry = (SalesForm) new ReleaseMenuCatalog().create("FRM_PROVEEDORESCONSULTA", CustomerCardTest.context(year), new ManagementParams(year));
	    DataRow key = new DataRow("CODIGO");
	    key.set("CODIGO", 4);
	    inquiry.onRecord(key);
	    assertEquals("Maderas Sur", inquiry.generalPanel.getRow().getValue("NOMBREF"));
	    st.executeUpdate("INSERT INTO TIPOSPRO (CODIGO,NOMBRE) VALUES ('MAD','Maderas')");
	    for (String type : new String[] { "XX", "MAD" }) {
		inquiry.classificationForm.newRecord();
		((TextField) inquiry.classificationForm.getRow().getField("TIPO")).setText(type);
		if (type.equals("XX")) assertEquals("Tipos", assertThrows(ValidationException.class, inquiry.classificationForm::save).getMessage());
		else inquiry.classificationForm.save();
	    }
	    assertEquals(List.of("4,MAD"), CompanyCreationTest.rows(year, "SELECT PROVEEDOR,TIPO FROM PROTIPOS"));
	    // Its invoices list; the invoice chosen lists its delivery notes.
	    st.executeUpdate("INSERT INTO COMFACTURAS (PROVEEDOR,FECHA,NUMERO) VALUES (4,'2026-02-01','F1')");
	    st.executeUpdate("INSERT INTO COMALBARANES (PROVEEDOR,FECHA,NUMERO,FACFECHA,FACNUMERO) VALUES (4,'2026-01-20','A1','2026-02-01','F1')");
	    inquiry.onRecord(key);
	    assertTrue(inquiry.invoicesPanel.getTable().select(inquiry.invoicesPanel.getTable().getRows().get(0)));
	    assertEquals("A1", inquiry.deliveryNoteTab.getTable().getRows().get(0).getValue("NUMERO"));
	}
	CompanyCreationTest.main.close();
    }

    @Test
    void theInquiryOpensFromTheMenuOnASupplierAndClosesWithoutAWarning() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	MenuWindowsTest.companyWithFirstYear("GESTSUPPINQ");
	EmpresaMenu menu = DesktopStartTest.started("GESTSUPPINQ");
	try {
	    BaseForm card = DesktopStartTest.open(menu, "FRM_PROVEEDORES", SupplierForm.class).detailPanel;
	    DesktopStartTest.saved(card, 4, "Maderas Sur");
	    // The inquiry opens on the first supplier, not on the year's other contacts (its bank); closed, it warns of nothing.
	    SalesForm inquiry = DesktopStartTest.open(menu, "FRM_PROVEEDORESCONSULTA", SalesForm.class);
	    for (int i = 0; i < 40 && DesktopStartTest.onEdt(() -> !inquiry.isSelected()); i++) Thread.sleep(50);
	    assertEquals("Maderas Sur", DesktopStartTest.onEdt(() -> inquiry.generalPanel.getRow().getValue("NOMBREF")));
	    EventQueue.invokeLater(inquiry::doDefaultCloseAction);
	    List<JOptionPane> warnings = new ArrayList<>();
	    for (int i = 0; i < 20 && warnings.isEmpty(); i++) {
		Thread.sleep(50);
		DesktopStartTest.onEdt(() -> {
		    for (Window w : Window.getWindows()) if (w.isShowing() && w instanceof JDialog d) DesktopStartTest.collect(d.getContentPane(), JOptionPane.class, warnings);
		    return null;
		});
	    }
	    assertTrue(inquiry.isClosed());
	    assertEquals(List.of(), warnings.stream().map(JOptionPane::getMessage).toList());
	} finally {
	    EventQueue.invokeAndWait(() -> {
		for (Window w : Window.getWindows()) w.dispose();
	    });
	    if (menu.getConnection() != null) menu.getConnection().close();
	}
    }
}
