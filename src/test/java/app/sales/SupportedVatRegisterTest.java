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
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import lib.util.XDate;

/**
 * The supported-VAT register (FRM_IVASOP) saves the record of a received invoice in IVASOP only while
 * its record tab is the one shown; the received-VAT book
 * (INF_IVASOPLISTADO) heads the year's series as the invoices received; its Buscar lists the
 * records of the register.
 */
class SupportedVatRegisterTest {

    @Test
    void theRecordIsSavedFromItsOwnTab() throws Exception {
	CompanyCreationTest.mainDatabase("GESTIVASOP");
	CompanyCreationTest.create(1);
	ProcedureRegistry2.registerProcedures();
	try (Connection year = new EngineConnection("jdbc:bd4://GESTIVASOP_2026_1", "DBA", "SQL")) {
	    try (Statement s = year.createStatement()) {
		s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('P',7,'Proveedor')");
	    }
	    year.commit();
	    SupportedVatRegister frame = (SupportedVatRegister) new ReleaseMenuCatalog().create("FRM_IVASOP",
		    TreasuryJobsTest.context(year), new AccountingParams(year));
	    frame.prepareForms();
	    BaseForm form = frame.detailPanel;
	    DataRow row = form.getRow();
	    row.set("ANYO", 2026);
	    // The year's series of the invoices received.
	    row.set("SERIE", "C");
	    row.set("NUMERO", 1);
	    row.set("FECHAREG", new XDate(20260310));
	    row.set("CONTIP", "P");
	    row.set("CONCOD", 7);
	    row.set("IVABIM1", new java.math.BigDecimal("100.00"));
	    row.set("IVAPOR1", new java.math.BigDecimal("21.00"));
	    row.set("IVAIMP1", new java.math.BigDecimal("21.00"));
	    row.set("DUANUMERO", "DUA-1");
	    frame.statusCombo.setSelectedIndex(1);
	    assertThrows(ValidationException.class, form::save);
	    assertEquals(0, frame.statusCombo.getSelectedIndex());
	    assertEquals(List.of(), CompanyCreationTest.rows(year, "SELECT NUMERO FROM IVASOP"));
	    form.save();
	    // In the accounting currency, made on its date, and not pending for a company that sends nothing.
	    assertEquals(List.of("2026,C,1,7,100.00,DUA-1,1.000000,false"),
		    CompanyCreationTest.rows(year, "SELECT ANYO,SERIE,NUMERO,CONCOD,IVABIM1,DUANUMERO,CAMBIO,TRIBPDTENV FROM IVASOP WHERE FECHAOPE=FECHAREG"));
	    // The received-VAT book heads the series as the invoices received.
	    VatReport2 book = (VatReport2) new ReleaseMenuCatalog().create("INF_IVASOPLISTADO", TreasuryJobsTest.context(year), new AccountingParams(year));
	    DataRow params = book.getFrame().getParams();
	    params.set("FECHAINI", new XDate(20260101));
	    params.set("FECHAFIN", new XDate(20260331));
	    params.set("ORDEN", "FECHAREG");
	    String text = CompanyCreationTest.pdfPages(book, params, year, java.io.File.createTempFile("libro", ".pdf")).get(0);
	    assertTrue(text.contains("Facturas recibidas nacionales"), text);
	}
	CompanyCreationTest.main.close();
    }

    @Test
    void theSearchListsTheRecordsOfTheRegister() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	MenuWindowsTest.companyWithFirstYear("GESTIVASOPBUSCAR");
	EmpresaMenu menu = DesktopStartTest.started("GESTIVASOPBUSCAR");
	try {
	    // Supplier 7 typed in its card, then three received invoices of series C typed in the register.
	    DesktopStartTest.saved(DesktopStartTest.open(menu, "FRM_PROVEEDORES", SupplierForm.class).detailPanel, 7, "Maderas Sur SL");
	    SupportedVatRegister register = DesktopStartTest.open(menu, "FRM_IVASOP", SupportedVatRegister.class);
	    for (int number = 1; number <= 3; number++) {
		int n = number;
		DesktopStartTest.onEdt(() -> {
		    BaseForm form = register.detailPanel;
		    form.newRecord();
		    for (Object[] value : new Object[][] { { "ANYO", 2026 }, { "SERIE", "C" }, { "NUMERO", n }, { "FECHAREG", new XDate(20260310 + n) },
			    { "CONTIP", "P" }, { "CONCOD", 7 }, { "IVABIM1", new java.math.BigDecimal("100.00") }, { "IVAPOR1", new java.math.BigDecimal("21.00") } })
			form.getRow().set((String) value[0], value[1]);
		    form.save();
		    return null;
		});
	    }
	    // Buscar lists the three records with the register's columns; the one picked is loaded.
	    EventQueue.invokeLater(register.searchButton::doClick);
	    TableDefinition list = DesktopStartTest.find(TableDefinition.class);
	    assertEquals(List.of("2026 C 1 Maderas Sur SL", "2026 C 2 Maderas Sur SL", "2026 C 3 Maderas Sur SL"), DesktopStartTest.onEdt(() -> list.getRows().stream()
		    .map(r -> r.getValue("ANYO") + " " + r.getValue("SERIE") + " " + r.getValue("NUMERO") + " " + r.getValue("X.NOMBREF")).toList()));
	    EventQueue.invokeAndWait(() -> {
		list.select(list.getRow(1));
		((javax.swing.JDialog) javax.swing.SwingUtilities.getWindowAncestor(list)).getRootPane().getDefaultButton().doClick();
	    });
	    for (int i = 0; i < 40 && list.isShowing(); i++) Thread.sleep(50);
	    assertEquals(List.of(2, new XDate(20260312)), DesktopStartTest.onEdt(() -> List.of(register.detailPanel.getRow().getValue("NUMERO"),
		    register.detailPanel.getRow().getValue("FECHAREG"))));
	} finally {
	    EventQueue.invokeAndWait(() -> {
		for (Window w : Window.getWindows()) w.dispose();
	    });
	    if (menu.getConnection() != null) menu.getConnection().close();
	}
    }
}
