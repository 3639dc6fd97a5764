/*
 * Prints the issued VAT book for the first quarter of 2026 to a PDF and checks the first page's
 * text. The test registers the INF_IVA procedure and builds a one-company year. It adds one
 * customer and two of its issued records, then fills the report's parameters. It reads the printed
 * pages back through CompanyCreationTest.pdfPages.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;
import lib.util.XDate;

/** The issued VAT book printed by the registry job (VatReportDialog2 through VatLedgerPage), read back from its PDF. */
class VatLedgerPageTest {

    @TempDir
    Path dir;

    @Test
    void issuedBookPrintsRecordsTotalAndRateSummary() throws Exception {
	// The procedure is registered before the company is created and the report runs, so the book's
	// query can be called by name.
	XDriver.addProcedure("INF_IVA", VatBookQuery.class);
	CompanyCreationTest.mainDatabase("GESTLIBROPDF");
	CompanyCreationTest.create(1);
	try (Connection year = new EngineConnection("jdbc:bd4://GESTLIBROPDF_2026_1", "DBA", "SQL"); Statement st = year.createStatement()) {
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DNICIF) VALUES ('C',7,'Talleres Norte','B12345678')");
	    // A.2 carries two rates: 100 at 21% gives 21 and 50 at 10% gives 5; with A.1's 200 at 21%
	    // giving 42, the book totals 100+50+200=350 base and 21+5+42=68 VAT.
	    st.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,FECHAREG,CONTIP,CONCOD,IVABIM1,IVAPOR1,IVAIMP1,IVABIM2,IVAPOR2,IVAIMP2)"
		    + " VALUES (2026,'A',2,'2026-02-10','C',7,100,21,21,50,10,5)");
	    st.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,FECHAREG,CONTIP,CONCOD,IVABIM1,IVAPOR1,IVAIMP1)"
		    + " VALUES (2026,'A',1,'2026-01-15','C',7,200,21,42)");
	    year.commit();
	    VatReportDialog2 report = new VatReportDialog2(TreasuryJobsTest.context(year), new AccountingParams(year));
	    DataRow params = report.getFrame().getParams();
	    params.set("REGISTRO", "Facturas expedidas");
	    params.set("FECHAINI", new XDate(20260101));
	    params.set("FECHAFIN", new XDate(20260331));
	    params.set("ORDEN", "FECHAREG");
	    // Only the first page, get(0), is searched, so every expected string must fit on it.
	    String text = CompanyCreationTest.pdfPages(report, params, year, dir.resolve("libro.pdf").toFile()).get(0);
	    // Both invoices with the customer's NIF, the book's total (350 base, 68 VAT) and a line for each rate.
	    for (String s : List.of("Talleres Norte", "B12345678", "A.1", "A.2", "Total:", "350,00", "68,00", "% de IVA"))
		assertTrue(text.contains(s), s + " missing in:\n" + text);
	}
	// Closes the shared main connection that CompanyCreationTest keeps, after the year connection
	// has been closed by its try block.
	CompanyCreationTest.main.close();
    }
}
