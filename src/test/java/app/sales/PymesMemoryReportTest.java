/*
 * Checks that the PYMES memory window keeps its derived totals in step as values are typed, and
 * that the print job turns its notes into pages. A company year is created on the main database,
 * and the report is built on a test context. The test sets fields on the report's NotesReport
 * frame and reads back the derived fields and colours. It then runs the job's runner over the
 * frame's parameters.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.math.BigDecimal;
import java.sql.Connection;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;

/** The PYMES memory: its window keeps the totals of its tables, and the job prints every note. */
class PymesMemoryReportTest {

    @Test
    void totalsFollowTheirRowsAndTheMemoryPrints() throws Exception {
	// mainDatabase must come first: create(1) builds company 1, whose 2026 year database is then
	// opened by name.
	CompanyCreationTest.mainDatabase("GESTMEMORIA");
	CompanyCreationTest.create(1);
	try (Connection year = new EngineConnection("jdbc:bd4://GESTMEMORIA_2026_1", "DBA", "SQL")) {
	    PymesMemoryReport report = new PymesMemoryReport(TreasuryJobsTest.context(year), new AccountingParams(year));
	    NotesReport notes = (NotesReport) report.getFrame();
	    notes.capital.setObject(new BigDecimal("3000"));
	    notes.reserves.setObject(new BigDecimal("1500.50"));
	    notes.ownShares.setObject(new BigDecimal("-500"));
	    // The funds are added as typed: 3000 + 1500.50 + (−500) = 4000.50, with own shares entered
	    // as a negative amount.
	    assertEquals(new BigDecimal("4000.50"), notes.fundsTotal.getDecimal());
	    // The tax quota is base times rate; the total base is checked against the result.
	    notes.firstBase.setObject(new BigDecimal("12345.67"));
	    notes.firstRate.setObject(new BigDecimal("25"));
	    // 12345.67 × 25 % = 3086.4175, which rounds to 3086.42. The gross quota equals it because
	    // only the first base is filled in.
	    assertEquals(new BigDecimal("3086.42"), notes.firstQuota.getDecimal());
	    assertEquals(new BigDecimal("3086.42"), notes.grossQuota.getDecimal());
	    notes.accountingResult.setObject(new BigDecimal("100"));
	    // Red while the taxable result (still empty) differs from the accounting result of 100.
	    assertEquals(Color.RED, notes.taxableResult.getForeground());
	    notes.taxableResult.setObject(new BigDecimal("100"));
	    assertTrue(!Color.RED.equals(notes.taxableResult.getForeground()));
	    // The activity text follows the company data.
	    notes.cnaeCode.setObject("4752");
	    assertTrue(((String) notes.getParams().getValue("TextoActividad")).contains("CNAE n\u00ba 4752"));
	    JobRunner runner = report.createRunner(notes.getParams());
	    ReportSection2 sheet = runner.createDefaultPage(runner.getPageArea(), year, notes.getParams());
	    // A full memory is expected to run to more than five pages.
	    assertTrue(runner.collectPages(sheet, runner.createPrintable(sheet.getBounds(), year, notes.getParams())).size() > 5);
	}
	// The main database connection is a static field of CompanyCreationTest, so it is closed here
	// after the year connection's try block has ended.
	CompanyCreationTest.main.close();
    }
}
