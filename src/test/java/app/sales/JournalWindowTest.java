package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import lib.util.XDate;

/**
 * The journal window (ASIENTOS) on a year made by the program: an entry of two lines typed by hand is
 * stored through its procedures, which sum it into the month of its date; the accounts' balances
 * (SUMAS_CUENTA) and the sums and balances report (INF_SUMASSALDOS) follow. Buscar in a line lists the
 * lines of the entry shown.
 */
class JournalWindowTest {

    @Test
    void anEntryOfTwoLinesGoesToItsMonthAndTheAccountsBalances() throws Exception {
	ProcedureRegistry2.registerProcedures();
	Connection year = CompanyCreationTest.year("GESTASIENTOS");
	year.setAutoCommit(false);
	AccountAssigner accounts = new AccountAssigner();
	accounts.setConnection(year);
	accounts.assign("43000001", "Cliente uno");
	accounts.assign("70000001", "Ventas");
	year.commit();
	JournalWindow window = new JournalWindow(CompanyCreationTest.context(year, true), new AccountingParams(year));
	window.prepareForms();
	window.entryPanel.getRow().set("FECHA", new XDate(20260115));
	window.entryPanel.save();
	line(window, "43000001", true, "121");
	line(window, "70000001", true, "-121");
	assertEquals(0, new BigDecimal("121").compareTo(window.entryPanel.credit.getDecimal()));
	// 15 January is period 1; the negative amount went to the credit side.
	assertEquals(List.of("43000001,121.00,0.00,0.00", "70000001,0.00,121.00,0.00"),
		CompanyCreationTest.rows(year, "SELECT CODIGO,DEBE1,HABER1,DEBE2 FROM CUENTAS WHERE (CODIGO='43000001' OR CODIGO='70000001')"));
	assertEquals(List.of("43000001,121.00", "70000001,-121.00"),
		CompanyCreationTest.rows(year, "SELECT CODIGO,S.SALDO FROM CUENTAS,SUMAS_CUENTA (CODIGO) S WHERE (CODIGO='43000001' OR CODIGO='70000001')"));
	assertEquals(List.of("43000001,0"),
		CompanyCreationTest.rows(year, "SELECT CODIGO,S.DEBE FROM CUENTAS,SUMAS_CUENTA (CODIGO,'2026-01-14') S WHERE CODIGO='43000001'"));
	// The sums and balances of the movement level, with no concept, up to the year's end.
	SumsAndBalancesReport report = new SumsAndBalancesReport(TreasuryJobsTest.context(year), new AccountingParams(year));
	DataRow params = report.getFrame().getParams();
	params.set("DESDE", null);
	params.set("HASTA", null);
	params.set("NIVEL", 8);
	params.set("FECHAFIN", new XDate(20261231));
	params.set("CONCEPTO", null);
	params.set("CONSOLIDAR", false);
	java.io.File file = java.nio.file.Files.createTempFile("sumas", ".xlsx").toFile();
	try (lib.io.XlsxFileOutput out = new lib.io.XlsxFileOutput(file)) {
	    RowReader rows = report.createDocument().renderToFile(out, year, params);
	    while (rows.nextRow())
		;
	}
	try (org.dhatim.fastexcel.reader.ReadableWorkbook book = new org.dhatim.fastexcel.reader.ReadableWorkbook(file)) {
	    List<String> lines = book.getFirstSheet().read().stream().map(r -> r.getCellText(0).trim() + " " + r.getCellText(2) + " "
		    + r.getCellText(3)).toList();
	    assertEquals(List.of("43000001 121.00 0", "70000001 0 121.00"), lines.subList(lines.size() - 2, lines.size()));
	}
	// An entry out of the year is refused by its procedure.
	window.entryPanel.newRecord();
	window.entryPanel.getRow().set("FECHA", new XDate(20250615));
	assertThrows(Exception.class, window.entryPanel::save);
	CompanyCreationTest.main.close();
    }

    @Test
    void theSearchOfALineListsTheLinesOfTheEntryShown() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	MenuWindowsTest.companyWithFirstYear("GESTASIENTOSBUSCAR");
	EmpresaMenu menu = DesktopStartTest.started("GESTASIENTOSBUSCAR");
	try {
	    // Entry 1 of two lines, then entry 2 of one, typed in the journal's window on the year's accounts: entry 2 is shown.
	    JournalWindow window = DesktopStartTest.open(menu, "FRM_ASIENTOS", JournalWindow.class);
	    DesktopStartTest.onEdt(() -> {
		for (String[] accounts : new String[][] { { "60000000", "57200001" }, { "60000000" } }) {
		    window.entryPanel.newRecord();
		    window.entryPanel.getRow().set("FECHA", new XDate(20260115));
		    window.entryPanel.save();
		    for (int i = 0; i < accounts.length; i++) line(window, accounts[i], i == 0, "30");
		}
		return window.linesPanel.account.requestFocusInWindow();
	    });
	    for (int i = 0; i < 100 && !DesktopStartTest.onEdt(window.linesPanel.account::isFocusOwner); i++) Thread.sleep(50);
	    // A click into the line's Cuenta, then Buscar: the list holds the lines of entry 2 alone.
	    EventQueue.invokeLater(window.searchButton::doClick);
	    TableDefinition list = DesktopStartTest.find(TableDefinition.class);
	    assertEquals(List.of("2 1"), DesktopStartTest.onEdt(() -> list.getRows().stream().map(r -> r.getValue("ASIENTO") + " " + r.getValue("LINEA")).toList()));
	    EventQueue.invokeAndWait(() -> SwingUtilities.getWindowAncestor(list).dispose());
	} finally {
	    DesktopStartTest.close(menu);
	}
    }

    static void line(JournalWindow window, String account, boolean debit, String amount) throws Exception {
	window.linesPanel.newRecord();
	window.linesPanel.getRow().set("CUENTA", account);
	window.linesPanel.getRow().set("ESDEBE", debit);
	window.linesPanel.getRow().set("VALOR", new BigDecimal(amount));
	window.linesPanel.save();
    }
}
