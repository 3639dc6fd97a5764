/*
 * Seeds four contacts into a new year database, builds each listing through the menu catalog,
 * fills the window's parameters and drains the report's RowReader into an xlsx file. It then reads
 * that file back with fastexcel to check the row count and the cell texts. The connection and the
 * file path are used again for the detailed customer listing, after a CLIENTES row is added for
 * contact 4.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

import org.dhatim.fastexcel.reader.ReadableWorkbook;
import org.dhatim.fastexcel.reader.Row;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lib.io.XlsxFileOutput;

/** The contact listing (INF_CONTACTOSLISTADO) exported from its window's values: the contacts of the kind chosen, in the
 * order chosen, without those that left before the reference date; the detailed listing of the customers. */
class ContactListingTest {

    /**
     * JUnit creates a fresh directory for each test run, so both exports overwrite the same
     * contactos.xlsx inside it.
     */
    @TempDir
    Path dir;

    @Test
    void otherContactsAreExportedInNameOrderWithoutTheOnesThatLeft() throws Exception {
	Connection year = CompanyCreationTest.year("GESTCONT");
	String contact = "INSERT INTO CONTACTOS (FALTA,TIPO,CODIGO,NOMBREF,POBLACION,FBAJA) VALUES (?,?,?,?,?,?)";
	CompanyCreationTest.insert(year, contact, 20200110, "X", 1, "TALLERES ROCA", "HUESCA", null);
	CompanyCreationTest.insert(year, contact, 20200110, "X", 2, "ASESORIA LOPEZ", "TERUEL", null);
	// This is the only contact with an FBAJA, and the three-row sheet checked below shows that it
	// is left out.
	CompanyCreationTest.insert(year, contact, 20200110, "X", 3, "BAJA ANTIGUA", "SORIA", new lib.util.XDate(20200131));
	// The only customer ('C'); CONTIP X leaves it out of the first listing, and the detailed
	// listing uses it.
	CompanyCreationTest.insert(year, contact, 20200110, "C", 4, "CLIENTE", "SORIA", null);
	ContactListing report = (ContactListing) new ReleaseMenuCatalog().create("INF_CONTACTOSLISTADO", CompanyCreationTest.context(year, true),
		new AccountingParams(year));
	DataRow params = report.getFrame().getParams();
	params.set("CONTIP", "X");
	params.set("ORDEN", "NOMBREF,CODIGO");
	File file = dir.resolve("contactos.xlsx").toFile();
	try (XlsxFileOutput out = new XlsxFileOutput(file)) {
	    RowReader rows = report.createRunner(null).createStreamWriter(out, year, params);
	    // The empty loop is the export: each nextRow call writes one row, and the loop stops once
	    // nextRow returns false.
	    while (rows.nextRow())
		;
	}
	// The workbook is read only after the try-with-resources has closed the output, so the file on
	// disk is complete.
	try (ReadableWorkbook book = new ReadableWorkbook(file)) {
	    List<Row> rows = book.getFirstSheet().read();
	    // There are three rows: the header, then ASESORIA LOPEZ before TALLERES ROCA in NOMBREF
	    // order. Column 1 holds the name and column 6 the town.
	    assertEquals(3, rows.size());
	    assertEquals("Código", rows.get(0).getCellText(0));
	    assertEquals("ASESORIA LOPEZ", rows.get(1).getCellText(1));
	    assertEquals("TALLERES ROCA", rows.get(2).getCellText(1));
	    assertEquals("HUESCA", rows.get(2).getCellText(6));
	}
	// The detailed listing (INF_CONTACTOSDETALLE) of the customers: the type, payment method and kind and risk of each.
	year.createStatement().executeUpdate("INSERT INTO CLIENTES (TIPO,CODIGO,TIPOG,FORMAPAGO) VALUES ('C',4,1,1)");
	report = (ContactListing) new ReleaseMenuCatalog().create("INF_CONTACTOSDETALLE", CompanyCreationTest.context(year, true), new AccountingParams(year));
	params = report.getFrame().getParams();
	params.set("CONTIP", "C");
	params.set("ORDEN", "NOMBREF,CODIGO");
	try (XlsxFileOutput out = new XlsxFileOutput(file)) {
	    RowReader rows = report.createRunner(null).createStreamWriter(out, year, params);
	    while (rows.nextRow())
		;
	}
	try (ReadableWorkbook book = new ReadableWorkbook(file)) {
	    List<Row> rows = book.getFirstSheet().read();
	    // There are two rows: the header and the one customer.
	    assertEquals(2, rows.size());
	    // Any cell may match, so the test does not depend on the name's column; the row's text is
	    // the failure message.
	    assertTrue(rows.get(1).stream().anyMatch(cell -> cell != null && "CLIENTE".equals(cell.getText())), rows.get(1).toString());
	}
    }
}
