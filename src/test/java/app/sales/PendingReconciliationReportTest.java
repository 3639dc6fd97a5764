/*
 * Prints the pending reconciliation report for bank 1 in January to a PDF and checks the extracted
 * text of page 1, where only the statement line with no journal entry may be listed. The first
 * statement line (25.5) has entry 7 and the second (34.5) has none, so the page must show 34,50
 * and not 25,50.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/** The pending items of a bank reconciliation: only the statement lines without their journal entry. */
class PendingReconciliationReportTest {

    @TempDir
    Path dir;

    @Test
    void listsOnlyTheLinesWithoutEntry() throws Exception {
	try (Connection year = CompanyCreationTest.year("GESTCONCIL"); Statement st = year.createStatement()) {
	    st.executeUpdate("INSERT INTO BANCONCIL (BANCO,FECHAINI,FECHAFIN,SALDOINI,SALDOFIN) VALUES (1,'2026-01-01','2026-01-31',100,40)");
	    st.executeUpdate("INSERT INTO BANCONCILIN (BANCO,FECHAINI,LINEA,FECHA,ESDEBE,VALOR,REPASO,ASIENTO) VALUES (1,'2026-01-01',1,'2026-01-05',FALSE,25.5,FALSE,7)");
	    st.executeUpdate("INSERT INTO BANCONCILIN (BANCO,FECHAINI,LINEA,FECHA,ESDEBE,VALOR,REPASO) VALUES (1,'2026-01-01',2,'2026-01-09',FALSE,34.5,TRUE)");
	    PendingReconciliationReport report = new PendingReconciliationReport(CompanyCreationTest.context(year, false));
	    DataRow params = new DataRow();
	    params.set("BANCO", 1);
	    params.set("NOMBRE", "BANCO UNO");
	    params.set("FECHAINI", new lib.util.XDate(20260101));
	    params.set("FECHAFIN", new lib.util.XDate(20260131));
	    JobRunner runner = report.createRunner(params);
	    // The pages are built with the same runner steps a print uses: the default page, the
	    // printable content, then the collected pages, before writePdf.
	    ReportSection2 sheet = runner.createDefaultPage(runner.getPageArea(), year, params);
	    List<ReportPage[]> pages = runner.collectPages(sheet, runner.createPrintable(sheet.getBounds(), year, params));
	    File file = dir.resolve("pendiente.pdf").toFile();
	    runner.writePdf(new PdfDocument(file, null, null, true), pages);
	    PdfReader reader = new PdfReader(file.getPath());
	    String text = new PdfTextExtractor(reader).getTextFromPage(1);
	    reader.close();
	    // Amounts are printed with a decimal comma.
	    assertTrue(text.contains("34,50"), text);
	    assertFalse(text.contains("25,50"), text);
	}
    }
}
