package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

import org.dhatim.fastexcel.reader.ReadableWorkbook;
import org.dhatim.fastexcel.reader.Row;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bd4.jdbc.EngineConnection;
import lib.io.XlsxFileOutput;
import lib.util.XDate;

/**
 * The issued VAT book (INF_IVAREPLISTADO, VatReport2) of two records typed in the issued-VAT register on a new year:
 * the series' header, the records with their sums and the summary by rate, printed and written as rows.
 */
class VatBookTest {

    @TempDir
    Path dir;

    @Test
    void theIssuedBookListsTheSeriesRecordsAndRates() throws Exception {
	CompanyCreationTest.mainDatabase("GESTLIBROIVA");
	CompanyCreationTest.create(1);
	ProcedureRegistry2.registerProcedures();
	try (Connection year = new EngineConnection("jdbc:bd4://GESTLIBROIVA_2026_1", "DBA", "SQL")) {
	    typeTwoRecords(registerWithCustomer(year, "B12345678").editForm, "T", true);
	    VatReport2 book = (VatReport2) new ReleaseMenuCatalog().create("INF_IVAREPLISTADO", TreasuryJobsTest.context(year),
		    new AccountingParams(year));
	    DataRow params = book.getFrame().getParams();
	    params.set("FECHAINI", new XDate(20260101));
	    params.set("FECHAFIN", new XDate(20260331));
	    params.set("ORDEN", "FECHAREG");
	    String text = CompanyCreationTest.pdfPages(book, params, year, dir.resolve("libro.pdf").toFile()).get(0);
	    for (String s : List.of("IVA repercutido", "Serie  T", "Desde  01-01-2026  Hasta  31-03-2026", "Facturas expedidas nacionales - Tickets",
		    "Talleres Norte", "B12345678", "B.imponible", "Total:", "350,00", "68,00", "418,00", "21 al % de IVA"))
		assertTrue(text.contains(s), s + " missing in:\n" + text);
	    assertEquals(1, text.split("Desde").length - 1, text);
	    File file = dir.resolve("libro.xlsx").toFile();
	    try (XlsxFileOutput out = new XlsxFileOutput(file)) {
		RowReader rows = book.createRunner(null).createStreamWriter(out, year, params);
		while (rows.nextRow())
		    ;
	    }
	    try (ReadableWorkbook sheet = new ReadableWorkbook(file)) {
		List<Row> rows = sheet.getFirstSheet().read();
		// The header, the first record and the two rate lines of the second.
		assertEquals(4, rows.size());
		assertEquals("Talleres Norte", rows.get(2).getCellText(5));
	    }
	}
	CompanyCreationTest.main.close();
    }

    /** Customer 7, Talleres Norte, typed in its card with the tax id, and the issued VAT register (FRM_IVAREP) opened. */
    static IssuedVatRegister registerWithCustomer(Connection year, String taxId) throws Exception {
	BaseForm card = new OrderLinesForm(CustomerCardTest.context(year), new ManagementParams(year)).linesTable;
	card.newRecord();
	card.getRow().set("CODIGO", 7);
	card.getRow().set("NOMBREF", "Talleres Norte");
	card.getRow().set("DNICIF", taxId);
	card.save();
	IssuedVatRegister register = (IssuedVatRegister) new ReleaseMenuCatalog().create("FRM_IVAREP", TreasuryJobsTest.context(year),
		new AccountingParams(year));
	register.prepareForms();
	return register;
    }

    /**
     * Types records 1 and 2 of the series in the issued VAT register's form, of customer 7, on 11 and 12 January:
     * bases 100 and 200 at 21%, the second with a base of 50 at 10% too when asked.
     */
    static void typeTwoRecords(BaseForm form, String series, boolean secondRate) throws Exception {
	for (int n = 1; n <= 2; n++) {
	    form.newRecord();
	    DataRow row = form.getRow();
	    row.set("ANYO", 2026);
	    row.set("SERIE", series);
	    row.set("NUMERO", n);
	    row.set("FECHAREG", new XDate(20260110 + n));
	    row.set("CONCOD", 7);
	    row.set("IVABIM1", new BigDecimal(n * 100));
	    row.set("IVAPOR1", new BigDecimal(21));
	    row.set("IVAIMP1", new BigDecimal(n * 21));
	    if (n == 2 && secondRate) {
		row.set("IVABIM2", new BigDecimal(50));
		row.set("IVAPOR2", new BigDecimal(10));
		row.set("IVAIMP2", new BigDecimal(5));
	    }
	    form.save();
	}
    }
}
