package app.sales;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bd4.jdbc.XDriver;
import lib.util.XDate;
import lib.util.XTime;

/**
 * The order events listing (menu INF_VENPEDEVENTOS) over INF_PEDLIN_FSERVICIO, read back from
 * its PDF: the sales order lines with units pending, under the heading of their service date, at
 * their hour, with the customer, the order and the units still to serve; served lines stay out.
 */
class OrderEventReportTest {

    private static Connection year;

    @BeforeAll
    static void companyYear() throws Exception {
	year = CompanyCreationTest.year("GESTPEDEVT");
	// As ProcedureRegistry2 registers it.
	XDriver.addProcedure("INF_PEDLIN_FSERVICIO", ReportOrderLineService.class);
	for (String sql : new String[] { "INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',7,'OBRAS DEL NORTE SL')",
		"INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA) VALUES (7,'C',1)",
		"INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,MEDIDA) VALUES ('TOR10','TORNILLO 10 MM','F1','UD')",
		"INSERT INTO VENPEDIDOS (ANYO,SERIE,NUMERO,CLIENTE,REFERENCIA,SERVIDO,CAMBIO) VALUES (2026,'P',1,7,'OBRA 12',FALSE,1)" })
	    CompanyCreationTest.execute(year, sql);
	String line = "INSERT INTO VENPEDLIN (FSERVICIO,ANYO,SERIE,NUMERO,LINEA,ARTICULO,UNIDADES,UNISERVIDO,UNIANULADO,SERVIDO,HSERVICIO)"
		+ " VALUES (?,2026,'P',1,?,'TOR10',?,?,0,?,?)";
	CompanyCreationTest.insert(year, line, 20260415, 1, 10, 4, false, new XTime(93000000));
	CompanyCreationTest.insert(year, line, 20260416, 2, 5, 5, true, null);
	year.commit();
    }

    @AfterAll
    static void close() throws Exception {
	year.close();
	CompanyCreationTest.main.close();
    }

    @Test
    void thePendingLinesAreListedUnderTheirServiceDate() throws Exception {
	OrderEventReport report = (OrderEventReport) new ReleaseMenuCatalog().create("INF_VENPEDEVENTOS",
		CompanyCreationTest.context(year, true), new ManagementParams(year));
	DataRow params = new DataRow("FECHAINI", "FECHAFIN", "ARTICULO", "A.NOMBRE", "SUJETO", "S.NOMBRE");
	params.set("FECHAINI", new XDate(20260401));
	File file = File.createTempFile("eventos", ".pdf");
	String text = String.join("\n", CompanyCreationTest.pdfPages(report, params, year, file));
	file.delete();
	assertTrue(text.contains("Fecha:  desde 01/04/2026"), text);
	// The heading is the full date in the default locale; the line is that of 10 units with 4 served.
	String heading = java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL).format(new XDate(20260415));
	for (String part : new String[] { heading, "09:30", "OBRAS DEL NORTE SL", "2026.P.1", "OBRA 12", "TOR10", "TORNILLO 10 MM" })
	    assertTrue(text.contains(part), part + " in " + text);
	assertTrue(text.matches("(?s).*TOR10\\s*6(?![0-9.,]).*"), text);
	assertFalse(text.contains(java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL).format(new XDate(20260416))), text);
    }
}
