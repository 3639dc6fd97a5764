/*
 * Prints the manufacturing report INF_FABRICACION, created from the release catalog, for one
 * company year shared by every test and opened in @BeforeAll. That year holds order 2026/A/1, with
 * MESA as the finished article and PATA as the raw material. Tests that add rows delete them again
 * in finally, so each test starts from this base order. The output is checked as the PDF's page
 * text, and in the last test also as an xlsx sheet read with fastexcel.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

/** The manufacturing report (INF_FABRICACION) of a year's order, opened from its menu code, printed on its
 * window's values and read back from the PDF. */
class ManufactureReportTest {

    private static Connection year;

    @TempDir
    Path dir;

    @BeforeAll
    static void companyYear() throws Exception {
	// The procedure name is bound to ProductionLinesQuery in the driver before the year opens and
	// before any report runs.
	XDriver.addProcedure("INF_FABRICACION", ProductionLinesQuery.class);
	year = CompanyCreationTest.year("GESTFABI");
	try (Statement st = year.createStatement()) {
	    // MESA's cost is 30 gross plus 5 fixed, and PATA's is 2. These figures give the totals
	    // that the first test checks.
	    st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,COSTEBRUTO,COSTEFIJO) VALUES ('MESA','MESA DE PINO',30,5)");
	    st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,COSTEBRUTO,COSTEFIJO) VALUES ('PATA','PATA TORNEADA',2,0)");
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('O',7,'LUIS CARPINTERO')");
	    // Operator 7 is the contact of type 'O' inserted just above; the report prints its name.
	    st.executeUpdate("INSERT INTO FABRICACION (ANYO,SERIE,NUMERO,SITUACION,OPERARIO) VALUES (2026,'A',1,'1',7)");
	    // 10 units of MESA at 30 + 5 give 350 for the finished articles.
	    st.executeUpdate("INSERT INTO FABRICENT (ANYO,SERIE,NUMERO,LINEA,ARTICULO,ALMACEN,UNIESTUDIO,UNIDADES) VALUES (2026,'A',1,1,'MESA',1,10,10)");
	    // 40 units of PATA at 2 give 80 for the raw materials.
	    st.executeUpdate("INSERT INTO FABRICSAL (ANYO,SERIE,NUMERO,LINEA,ARTICULO,ALMACEN,UNIESTUDIO,UNIDADES) VALUES (2026,'A',1,1,'PATA',1,40,40)");
	}
    }

    @AfterAll
    static void close() throws Exception {
	year.close();
	CompanyCreationTest.main.close();
    }

    @Test
    void anOrderPrintsItsFinishedArticlesAndRawMaterialsValuedAtCost() throws Exception {
	ReportJob report = (ReportJob) new ReleaseMenuCatalog().create("INF_FABRICACION", CompanyCreationTest.context(year, true), new ManagementParams(year));
	DataRow params = report.getFrame().getParams();
	params.set("ANYO", 2026);
	List<String> pages = CompanyCreationTest.pdfPages(report, params, year, dir.resolve("fabricacion.pdf").toFile());
	// At this point only order 1 exists, and it fits on a single page.
	assertEquals(1, pages.size());
	String text = pages.get(0);
	assertTrue(text.contains("LUIS CARPINTERO") && text.contains("Cur"), text);
	// These four checks fix the order of the sections: finished-articles heading, MESA,
	// raw-materials heading, PATA.
	assertTrue(text.indexOf("Artículos acabados") < text.indexOf("MESA DE PINO"), text);
	assertTrue(text.indexOf("MESA DE PINO") < text.indexOf("Materias primas"), text);
	assertTrue(text.indexOf("Materias primas") < text.indexOf("PATA TORNEADA"), text);
	// 350,00 is 10 × (30 + 5), printed with a decimal comma.
	assertTrue(text.contains("Total artículos acabados (precio de coste):") && text.contains("350,00"), text);
	// 80,00 is 40 × 2.
	assertTrue(text.contains("Total materias primas:") && text.contains("80,00"), text);
    }

    @Test
    void anUnvaluedOrderWithLocationsPrintsTheArticlesLocation() throws Exception {
	try (Statement st = year.createStatement()) {
	    // A location for MESA in warehouse 1. The finally block removes it so the other tests
	    // print without it.
	    st.executeUpdate("INSERT INTO ARTICALM (ARTICULO,ALMACEN,UBICACION) VALUES ('MESA',1,'PASILLO 4')");
	}
	try {
	    ReportJob report = (ReportJob) new ReleaseMenuCatalog().create("INF_FABRICACION", CompanyCreationTest.context(year, true), new ManagementParams(year));
	    DataRow params = report.getFrame().getParams();
	    params.set("ANYO", 2026);
	    // NUMINI and NUMFIN both set to 1 restrict the report to order 1.
	    params.set("NUMINI", 1);
	    params.set("NUMFIN", 1);
	    // "No valorar" with the locations detailed: the lines have no cost columns before the location.
	    params.set("ENTVAL", null);
	    // With ENTVAL cleared and UBICACION on, the location must still appear next to the
	    // article's name.
	    params.set("UBICACION", true);
	    String text = CompanyCreationTest.pdfPages(report, params, year, dir.resolve("fabricacion.pdf").toFile()).get(0);
	    assertTrue(text.contains("MESA DE PINO") && text.contains("PASILLO 4"), text);
	} finally {
	    try (Statement st = year.createStatement()) {
		st.executeUpdate("DELETE FROM ARTICALM WHERE ARTICULO='MESA' AND ALMACEN=1");
	    }
	}
    }

    @Test
    void aFinishedLineWithoutUnitsInStudyPrintsAndExports() throws Exception {
	// A finished line without units in study, as the automatic series (FRM_FABRICENT 'ARTSERIES') make it.
	try (Statement st = year.createStatement()) {
	    // Order 2 has the same operator and situation as order 1.
	    st.executeUpdate("INSERT INTO FABRICACION (ANYO,SERIE,NUMERO,SITUACION,OPERARIO) VALUES (2026,'A',2,'1',7)");
	    // UNIESTUDIO is left out of the insert, so this line has units (8) but none in study.
	    st.executeUpdate("INSERT INTO FABRICENT (ANYO,SERIE,NUMERO,LINEA,ARTICULO,ALMACEN,UNIDADES) VALUES (2026,'A',2,1,'MESA',1,8)");
	}
	try {
	    ReportJob report = (ReportJob) new ReleaseMenuCatalog().create("INF_FABRICACION", CompanyCreationTest.context(year, true), new ManagementParams(year));
	    DataRow params = report.getFrame().getParams();
	    params.set("ANYO", 2026);
	    // Restricting the range to order 2 prints only the line without units in study.
	    params.set("NUMINI", 2);
	    params.set("NUMFIN", 2);
	    String text = CompanyCreationTest.pdfPages(report, params, year, dir.resolve("fabricacion.pdf").toFile()).get(0);
	    assertTrue(text.contains("MESA DE PINO"), text);
	    // The export with the units in study, as the job's run writes it to its sheet.
	    params.set("DETENT", true);
	    params.set("UNIESTUDIO", true);
	    File file = dir.resolve("fabricacion.xlsx").toFile();
	    try (XlsxFileOutput out = new XlsxFileOutput(file)) {
		// createRunner builds the job's run on the window's values, and its stream writer sends
		// each row to the sheet as nextRow advances. The empty loop drains it, and closing `out`
		// writes the file before it is read back.
		RowReader rows = report.createRunner(params).createStreamWriter(out, year, params);
		while (rows.nextRow())
		    ;
	    }
	    try (ReadableWorkbook book = new ReadableWorkbook(file)) {
		List<Row> rows = book.getFirstSheet().read();
		// The last row of the sheet is order 2's line: cell 11 holds the article code and cell 14
		// its 8 units.
		Row line = rows.get(rows.size() - 1);
		assertEquals("MESA", line.getCellText(11).trim());
		assertEquals(8, line.getCellAsNumber(14).get().intValue());
	    }
	} finally {
	    try (Statement st = year.createStatement()) {
		// The lines of order 2 are deleted before its header row.
		st.executeUpdate("DELETE FROM FABRICENT WHERE ANYO=2026 AND SERIE='A' AND NUMERO=2");
		st.executeUpdate("DELETE FROM FABRICACION WHERE ANYO=2026 AND SERIE='A' AND NUMERO=2");
	    }
	}
    }
}
