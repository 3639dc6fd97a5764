/*
 * Drives the release catalog's windows over one company year, opened in @BeforeAll with the
 * program's procedures registered and one shared context. The first test saves series A, then
 * saves an order of it with a line for article 1 in study, and prints the order. It then gives
 * article 1 a raw material MP1 and regenerates the order's raw materials through the order's menu.
 * That menu runs on the Swing thread while the test thread answers its question and polls
 * FABRICSAL. The second test saves a work centre and a letterhead and reads both tables back.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The work windows of a new year: a manufacturing series (FRM_FABSERIES) and an order of it with a finished article
 * (FRM_FABRICACION), printed in study (INF_FABRICACION) before and after its Menú regenerates its raw materials from the
 * article's breakdown (FRM_ARTICDESGL), work centres (FRM_CENTROSTRAB) and letterheads (FRM_MEMBRETES) are saved as typed.
 */
class ManufacturingOrderTest {

    private static Connection year;
    private static AppContext2 context;

    @BeforeAll
    static void companyYear() throws Exception {
	year = CompanyCreationTest.year("GESTFABORD");
	// The procedures are registered the same way ProcedureRegistry2 registers them for the
	// program, before any window or report runs.
	ProcedureRegistry2.registerProcedures();
	context = CompanyCreationTest.context(year, true);
    }

    @AfterAll
    static void close() throws Exception {
	year.close();
	CompanyCreationTest.main.close();
    }

    private static BaseForm form(String code) throws Exception {
	// Creates the window for the menu code and returns the form it shows, which the tests fill and
	// save.
	return ((BaseFrame) new ReleaseMenuCatalog().create(code, context, new ManagementParams(year))).currentForm();
    }

    @Test
    void anOrderOfANewSeriesIsSavedWithItsFinishedArticle() throws Exception {
	BaseForm series = form("FRM_FABSERIES");
	series.newRecord();
	series.getRow().set("CODIGO", "A");
	series.getRow().set("NOMBRE", "Taller");
	series.getRow().set("ALMENT", 1);
	series.getRow().set("ALMSAL", 1);
	series.save();
	FabricacionBase window = (FabricacionBase) new ReleaseMenuCatalog().create("FRM_FABRICACION", context, new ManagementParams(year));
	window.fabricacionForm.newRecord();
	window.fabricacionForm.getRow().set("SERIE", "A");
	window.fabricacionForm.getRow().set("ALMENT", 1);
	window.fabricacionForm.getRow().set("ALMSAL", 1);
	window.fabricacionForm.getRow().set("SITUACION", "0");
	// NUMERO is not set here; the saved row read back below has number 1.
	window.fabricacionForm.save();
	window.desgloseForm.newRecord();
	window.desgloseForm.getRow().set("ARTICULO", "1");
	window.desgloseForm.getRow().set("UNIESTUDIO", new BigDecimal("4"));
	window.desgloseForm.save();
	assertEquals(List.of("2026,A,1,0"), CompanyCreationTest.rows(year, "SELECT ANYO,SERIE,NUMERO,SITUACION FROM FABRICACION"));
	// The line is stored with 4 units in study and 0 actual units. The rows helper prints both
	// with three decimals.
	assertEquals(List.of("A,1,1,4.000,0.000"), CompanyCreationTest.rows(year, "SELECT SERIE,LINEA,ARTICULO,UNIESTUDIO,UNIDADES FROM FABRICENT"));
	// The manufacturing report (INF_FABRICACION) prints the order in study with its line.
	ReportJob report = (ReportJob) new ReleaseMenuCatalog().create("INF_FABRICACION", context, new ManagementParams(year));
	DataRow params = report.getFrame().getParams();
	params.set("ANYO", 2026);
	// The pages are joined into one string so a check can find text on any page.
	String text = String.join("\n", CompanyCreationTest.pdfPages(report, params, year, java.io.File.createTempFile("fabricacion", ".pdf")));
	assertTrue(text.contains("2026 A Est") && text.contains("1 0 Artículo"), text);
	// Article 1 takes 2 of the raw material MP1, typed in the articles' and raw materials' windows.
	ArticleStockForm articles = (ArticleStockForm) new ReleaseMenuCatalog().create("FRM_ARTICULOS", context, new ManagementParams(year));
	articles.prepareForms();
	articles.stockBlock.newRecord();
	articles.stockBlock.getRow().set("CODIGO", "MP1");
	articles.stockBlock.getRow().set("NOMBRE", "Tablero de pino");
	articles.stockBlock.getRow().set("TIPOIVA", 1);
	articles.stockBlock.save();
	RawMaterialWindow materials = (RawMaterialWindow) new ReleaseMenuCatalog().create("FRM_ARTICDESGL", context, new ManagementParams(year));
	// Loading article 1 in the top panel makes the new breakdown line belong to it.
	materials.topPanel.load("1");
	materials.bottomPanel.newRecord();
	materials.bottomPanel.getRow().set("MATPRIMA", "MP1");
	materials.bottomPanel.getRow().set("UNIDADES", new BigDecimal("2"));
	materials.bottomPanel.save();
	// The order's Menú regenerates its raw materials, answered "Sí"; the order prints with them.
	java.awt.EventQueue.invokeLater(() -> {
	    try {
		window.fabricacionForm.showMenu();
	    } catch (Exception e) {
		throw new AssertionError(e);
	    }
	});
	javax.swing.JOptionPane question = DesktopStartTest.find(javax.swing.JOptionPane.class);
	// Setting the pane's value to the "Sí" option is the answer that lets the regeneration go
	// ahead.
	java.awt.EventQueue.invokeAndWait(() -> question.setValue("S\u00ed"));
	// The regeneration ends after the answer, so the test polls FABRICSAL up to 100 times, 50 ms
	// apart (about 5 seconds), until a line appears.
	for (int i = 0; i < 100 && CompanyCreationTest.rows(year, "SELECT LINEA FROM FABRICSAL").isEmpty(); i++) Thread.sleep(50);
	// 8 units in study is the order's 4 multiplied by the 2 of MP1 per article. Actual units stay
	// 0.
	assertEquals(List.of("MP1,8.000,0.000"), CompanyCreationTest.rows(year, "SELECT ARTICULO,UNIESTUDIO,UNIDADES FROM FABRICSAL"));
	// The report is reprinted on the same values, now with the regenerated raw-material line.
	text = String.join("\n", CompanyCreationTest.pdfPages(report, params, year, java.io.File.createTempFile("fabricacion", ".pdf")));
	assertTrue(text.contains("Tablero de pino"), text);
    }

    @Test
    void workCentresAndLetterheadsAreSaved() throws Exception {
	BaseForm centre = form("FRM_CENTROSTRAB");
	centre.newRecord();
	centre.getRow().set("CODIGO", 1);
	centre.getRow().set("NOMBRE", "Nave de Alcobendas");
	centre.getRow().set("CCCSS", "281234567890");
	centre.save();
	BaseForm letterhead = form("FRM_MEMBRETES");
	letterhead.newRecord();
	letterhead.getRow().set("CODIGO", 2);
	letterhead.getRow().set("NOMBRE", "Principal");
	letterhead.getRow().set("MEMBRETN", "FERRETERÍA EJEMPLO");
	letterhead.save();
	// Each record reads back exactly as it was typed.
	assertEquals(List.of("1,Nave de Alcobendas,281234567890"), CompanyCreationTest.rows(year, "SELECT CODIGO,NOMBRE,CCCSS FROM CENTROSTRAB"));
	assertEquals(List.of("2,Principal,FERRETERÍA EJEMPLO"), CompanyCreationTest.rows(year, "SELECT CODIGO,NOMBRE,MEMBRETN FROM MEMBRETES WHERE CODIGO=2"));
    }
}
