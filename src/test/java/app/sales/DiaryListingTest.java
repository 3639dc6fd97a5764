/*
 * Builds a company year whose chart keeps only two accounts, books two balanced entries on them,
 * and runs the journal listing with no date limits. The listing is first streamed into an xlsx
 * workbook and read back row by row, then laid out for print to count its pages. INF_DIARIO is
 * registered before the main database and the year are created. The try block closes the year's
 * connection before the main database is closed.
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

/** The journal listing (INF_DIARIO) exported: a row for each line, under the number, date and journal of its entry. */
class DiaryListingTest {

    /**
     * JUnit gives the test a fresh temporary directory for the xlsx file and removes it
     * afterwards.
     */
    @TempDir
    Path dir;

    @Test
    void eachLineCarriesItsEntryInDateOrder() throws Exception {
	XDriver.addProcedure("INF_DIARIO", JournalListing.class);
	CompanyCreationTest.mainDatabase("GESTDIARIO");
	CompanyCreationTest.create(1);
	// The year database that create(1) made, opened directly under its name.
	try (Connection year = new EngineConnection("jdbc:bd4://GESTDIARIO_2026_1", "DBA", "SQL"); Statement st = year.createStatement()) {
	    // The chart goes but for its movement accounts, which the year's rows name.
	    for (int level = 1; level < 8; level++) st.executeUpdate("DELETE FROM CUENTAS WHERE NIVEL=" + level);
	    st.executeUpdate("INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL) VALUES ('570','Caja',3)");
	    st.executeUpdate("INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL) VALUES ('700','Ventas',3)");
	    // Entry 1 has the lower code but the later date, so the order checked below shows that
	    // rows follow the date, not the code.
	    st.executeUpdate("INSERT INTO ASIENTOS (CODIGO,FECHA,DIARIO,DEBE,HABER) VALUES (1,'2026-03-02',1,10,10)");
	    st.executeUpdate("INSERT INTO ASIENTOS (CODIGO,FECHA,DIARIO,DEBE,HABER) VALUES (2,'2026-03-01',2,5,5)");
	    st.executeUpdate("INSERT INTO APUNTES (ASIENTO,LINEA,CUENTA,ESDEBE,VALOR,OBSERV) VALUES (1,1,'570',TRUE,10,'cobro')");
	    st.executeUpdate("INSERT INTO APUNTES (ASIENTO,LINEA,CUENTA,ESDEBE,VALOR) VALUES (1,2,'700',FALSE,10)");
	    st.executeUpdate("INSERT INTO APUNTES (ASIENTO,LINEA,CUENTA,ESDEBE,VALOR) VALUES (2,1,'570',TRUE,5)");
	    st.executeUpdate("INSERT INTO APUNTES (ASIENTO,LINEA,CUENTA,ESDEBE,VALOR) VALUES (2,2,'700',FALSE,5)");
	    year.commit();
	    DiaryListingReport report = new DiaryListingReport(TreasuryJobsTest.context(year), new AccountingParams(year));
	    DataRow params = report.getFrame().getParams();
	    // Both date limits are cleared so no entry falls outside the range, and the check on
	    // column 10 reads the line observation.
	    params.set("FECHAINI", null);
	    params.set("FECHAFIN", null);
	    params.set("OBSERV", true);
	    params.set("INDICARIO", true);
	    File file = dir.resolve("diario.xlsx").toFile();
	    try (XlsxFileOutput out = new XlsxFileOutput(file)) {
		RowReader rows = report.createStreamWriter(out, year, params);
		// The rows are written as nextRow pulls them, so the loop only has to drain the reader to
		// the end.
		while (rows.nextRow())
		    ;
	    }
	    try (ReadableWorkbook book = new ReadableWorkbook(file)) {
		List<Row> rows = book.getFirstSheet().read();
		// Five rows: a title row plus the four lines.
		assertEquals(5, rows.size());
		assertEquals("Diario", rows.get(0).getCellText(2));
		// Entry 2 (1 March, journal 2) comes first; each line repeats its entry.
		assertEquals("2 2 Caja", rows.get(1).getCellText(1) + " " + rows.get(1).getCellText(2) + " " + rows.get(1).getCellText(5).trim());
		assertEquals("2 Ventas", rows.get(2).getCellText(1) + " " + rows.get(2).getCellText(5).trim());
		// Row 3 is entry 1's first line, and its observation shows in column 10.
		assertEquals("1 1 cobro", rows.get(3).getCellText(1) + " " + rows.get(3).getCellText(2) + " " + rows.get(3).getCellText(10).trim());
	    }
	    // Printed, the two entries fit on one page.
	    JobRunner runner = report.createRunner(params);
	    ReportSection2 sheet = runner.createDefaultPage(runner.getPageArea(), year, params);
	    // The same parameters are laid out for print, and both entries must fit on a single page.
	    assertEquals(1, runner.collectPages(sheet, runner.createPrintable(sheet.getBounds(), year, params)).size());
	}
	CompanyCreationTest.main.close();
    }
}
