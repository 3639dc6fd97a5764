/*
 * Exports the purchase invoice listing to an xlsx file and reads it back with fastexcel. Setup
 * registers the INF_COMFACTURAS procedure with the driver and creates a year with four invoices
 * from two suppliers, three in March and one in April. The test sets a March date range and date
 * order on the window's parameters, then drains the stream writer. Finally it checks the header
 * row and the three March invoices in date order.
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
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bd4.jdbc.XDriver;
import lib.io.XlsxFileOutput;
import lib.util.XDate;

/** The purchase invoice listing (INF_COMFACLISTADO) exported on the values of its window. */
class PurchaseInvoiceListTest {

    /**
     * Shared by the setup, the invoice helper and the test, and closed in the after-all method.
     */
    private static Connection year;

    @TempDir
    Path dir;

    @BeforeAll
    static void companyYear() throws Exception {
	// The procedure must be registered under INF_COMFACTURAS before the report runs.
	XDriver.addProcedure("INF_COMFACTURAS", ReportPurchaseInvoices.class);
	year = CompanyCreationTest.year("GESTCOMFAC");
	try (Statement st = year.createStatement()) {
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('P',7,'TORNILLERIA NORTE')");
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('P',3,'PINTURAS SUR')");
	}
	// Supplier 7 bills on the 5th and the 20th of March, supplier 3 on the 10th and in April.
	invoice(7, "F-100", 20260305, 1);
	// The last argument becomes IVANUMERO, so the four invoices take VAT numbers 1 to 4 of series
	// C, 2026.
	invoice(7, "F-101", 20260320, 2);
	invoice(3, "A/55", 20260310, 3);
	invoice(3, "A/60", 20260415, 4);
    }

    /**
     * The date arrives as a yyyymmdd integer, for example 20260305 for 5 March, and is wrapped in
     * an XDate for the insert.
     */
    private static void invoice(int supplier, String number, int date, int register) throws Exception {
	CompanyCreationTest.execute(year,
		"INSERT INTO COMFACTURAS (PROVEEDOR,NUMERO,FECHA,IVAANYO,IVASERIE,IVANUMERO) VALUES (?,?,?,2026,'C',?)",
		supplier, number, new XDate(date), register);
    }

    @AfterAll
    static void close() throws Exception {
	year.close();
	CompanyCreationTest.main.close();
    }

    private static AppContext2 context() {
	return CompanyCreationTest.context(year, false);
    }

    @Test
    void invoicesOfTheDatesAreExportedInTheOrderChosen() throws Exception {
	PurchaseInvoiceList report = new PurchaseInvoiceList(context(), new AccountingParams(year));
	DataRow params = report.getFrame().getParams();
	params.set("FECHAINI", new XDate(20260301));
	params.set("FECHAFIN", new XDate(20260331));
	params.set("ORDEN", "FECHA");
	File file = dir.resolve("comfac.xlsx").toFile();
	try (XlsxFileOutput out = new XlsxFileOutput(file)) {
	    // Each nextRow call writes one row, and the empty loop runs until the rows are used up.
	    // Closing the output at the end of the try finishes the file before it is read back.
	    RowReader rows = report.createRunner(null).createStreamWriter(out, year, params);
	    while (rows.nextRow())
		;
	}
	try (ReadableWorkbook book = new ReadableWorkbook(file)) {
	    List<Row> rows = book.getFirstSheet().read();
	    // Four rows are a header plus the three March invoices. A/60, dated 15 April, falls after
	    // FECHAFIN.
	    assertEquals(4, rows.size());
	    assertEquals("Factura", rows.get(0).getCellText(3));
	    // Column 3 holds the invoice number. Ordered by date, the invoices are F-100 on the 5th,
	    // A/55 on the 10th and F-101 on the 20th.
	    assertEquals(List.of("F-100", "A/55", "F-101"), List.of(rows.get(1).getCellText(3), rows.get(2).getCellText(3), rows.get(3).getCellText(3)));
	    // Row 2 is A/55, so column 1 holds the name of supplier 3.
	    assertEquals("PINTURAS SUR", rows.get(2).getCellText(1));
	}
    }
}
