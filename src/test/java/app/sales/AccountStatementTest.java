/*
 * Creates a company year, trims its chart and adds four level-3 accounts. It then adds two
 * entries: entry 1 on 2 March balances 13 against 13, and entry 2 on 1 March has a debit of 5
 * against a credit of 4. Six journal lines follow. The statement is exported to a temporary xlsx
 * file and read back from the first sheet, once over all dates and once from 2 March. line joins
 * chosen cells of a sheet row into one string so each statement line is checked with a single
 * comparison.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.dhatim.fastexcel.reader.ReadableWorkbook;
import org.dhatim.fastexcel.reader.Row;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;
import lib.io.XlsxFileOutput;

/** The account statement (INF_EXTRACTO_CUENTAS) exported: each account's lines in date order with the running balance. */
class AccountStatementTest {

    /**
     * JUnit gives the test a temporary directory and removes it afterwards; export writes its file
     * there.
     */
    @TempDir
    Path dir;

    @Test
    void linesFollowTheirAccountAndUnbalancedEntriesAreMarked() throws Exception {
	XDriver.addProcedure("INF_EXTRACTO_CUENTAS", AccountStatementQuery.class);
	CompanyCreationTest.mainDatabase("GESTEXTRACTO");
	CompanyCreationTest.create(1);
	try (Connection year = new EngineConnection("jdbc:bd4://GESTEXTRACTO_2026_1", "DBA", "SQL"); Statement st = year.createStatement()) {
	    // The chart goes but for its movement accounts, which the year's rows name.
	    for (int level = 1; level < 8; level++) st.executeUpdate("DELETE FROM CUENTAS WHERE NIVEL=" + level);
	    for (String account : new String[] { "'430','Clientes'", "'570','Caja'", "'572','Banco'", "'700','Ventas'" })
		st.executeUpdate("INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL) VALUES (" + account + ",3)");
	    // Entry 2 is dated a day before entry 1, so in date order its lines come first even though
	    // its number is higher.
	    st.executeUpdate("INSERT INTO ASIENTOS (CODIGO,FECHA,DEBE,HABER) VALUES (1,'2026-03-02',13,13)");
	    st.executeUpdate("INSERT INTO ASIENTOS (CODIGO,FECHA,DEBE,HABER) VALUES (2,'2026-03-01',5,4)");
	    st.executeUpdate("INSERT INTO APUNTES (ASIENTO,LINEA,CUENTA,ESDEBE,VALOR,CONTRAP) VALUES (1,1,'570',TRUE,10,'700')");
	    st.executeUpdate("INSERT INTO APUNTES (ASIENTO,LINEA,CUENTA,ESDEBE,VALOR,CONTRAP) VALUES (1,2,'700',FALSE,10,'570')");
	    // The two 572 lines of 3 carry no counterpart, and their debit and credit cancel each
	    // other.
	    st.executeUpdate("INSERT INTO APUNTES (ASIENTO,LINEA,CUENTA,ESDEBE,VALOR) VALUES (1,3,'572',TRUE,3)");
	    st.executeUpdate("INSERT INTO APUNTES (ASIENTO,LINEA,CUENTA,ESDEBE,VALOR) VALUES (1,4,'572',FALSE,3)");
	    st.executeUpdate("INSERT INTO APUNTES (ASIENTO,LINEA,CUENTA,ESDEBE,VALOR,CONTRAP) VALUES (2,1,'570',TRUE,5,'700')");
	    st.executeUpdate("INSERT INTO APUNTES (ASIENTO,LINEA,CUENTA,ESDEBE,VALOR,CONTRAP) VALUES (2,2,'700',FALSE,4,'570')");
	    year.commit();
	    AccountStatementReport report = new AccountStatementReport(TreasuryJobsTest.context(year), new AccountingParams(year));
	    DataRow params = report.getFrame().getParams();
	    // Every one of these options is switched off, so only the range, the dates and CUADRADO
	    // shape the result.
	    for (String flag : new String[] { "SELCUENTAS", "OBSERV", "SALDOCERO", "IMPUTACION", "DOCASIENTOS", "CONSOLIDAR" })
		params.set(flag, false);
	    params.set("CUADRADO", true);
	    // Starting at 500 with no end account leaves 430 outside the range; no date bounds are set
	    // on the first run.
	    params.set("CUENTAINI", "500");
	    params.set("CUENTAFIN", null);
	    params.set("FECHAINI", null);
	    params.set("FECHAFIN", null);
	    List<Row> rows = export(report, year, params);
	    // 430 is out of the range and 572 sums to 0: only 570 and 700, two lines each.
	    assertEquals(5, rows.size());
	    // Row 0 is not a statement line, so four lines make five rows. For 570, entry 2's debit of
	    // 5 gives a balance of 5 and is marked X, since that entry is 5 against 4.
	    assertEquals("570 2 5 5 X 700 Ventas", line(rows.get(1)));
	    // Entry 1's debit of 10 then raises 570's running balance from 5 to 15, with no mark.
	    assertEquals("570 1 10 15  700 Ventas", line(rows.get(2)));
	    // 700's credit of 4 shows a balance of -4. Its second line, the credit of 10 from entry 1,
	    // sits in the last row and is not checked.
	    assertEquals("700 2 4 -4 X 570 Caja", line(rows.get(3)));
	    // From 2 March, the earlier lines make the opening balance the running balance starts from.
	    params.set("FECHAINI", new lib.util.XDate(20260302));
	    rows = export(report, year, params);
	    // Only entry 1's two lines remain, giving three rows. 570 still reaches 15 because the 1
	    // March debit of 5 becomes its opening balance.
	    assertEquals(3, rows.size());
	    assertEquals("570 1 10 15  700 Ventas", line(rows.get(1)));
	}
	CompanyCreationTest.main.close();
    }

    /**
     * Renders the report into extracto.xlsx and closes the output, then reads every row of the
     * first sheet. Both calls use the same file name.
     */
    private List<Row> export(AccountStatementReport report, Connection year, DataRow params) throws Exception {
	File file = dir.resolve("extracto.xlsx").toFile();
	try (XlsxFileOutput out = new XlsxFileOutput(file)) {
	    RowReader rows = report.createDocument().renderToFile(out, year, params);
	    // The empty loop only advances the reader to its end, before the output is closed.
	    while (rows.nextRow())
		;
	}
	try (ReadableWorkbook book = new ReadableWorkbook(file)) {
	    return book.getFirstSheet().read();
	}
    }

    /** Account, entry, amount, balance, unbalanced mark, counterpart and its name. */
    private static String line(Row row) {
	// When cell 7 is blank, the amount is read from cell 8, so every line yields exactly one
	// amount.
	String amount = row.getCellText(7).isEmpty() ? row.getCellText(8) : row.getCellText(7);
	return String.join(" ", row.getCellText(0), row.getCellText(3), strip(amount), strip(row.getCellText(9)), row.getCellText(10),
		row.getCellText(12).trim(), row.getCellText(13).trim());
    }

    private static String strip(String number) {
	// Drops trailing zeros and prints without an exponent, so "10.00" becomes "10", "-4.00"
	// becomes "-4", and 15.00 gives "15" rather than "1.5E+1".
	return new java.math.BigDecimal(number).stripTrailingZeros().toPlainString();
    }
}
