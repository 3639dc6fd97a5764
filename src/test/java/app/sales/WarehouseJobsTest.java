/*
 * Each test opens a warehouse job or report from the release menu catalog by its code, sets the
 * options of its window, runs it on one year shared by the whole class, and checks either the rows
 * it leaves or the text of the PDF it prints. The year is built once with family F2 and seven
 * articles of cost 10. Most tests add rows for an article of their own, so their data stays apart.
 * The print helper fills a report's parameters from name and value pairs and returns the text of
 * all its pages.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lib.util.ValueHolder;
import lib.util.XDate;

/**
 * The price, label and stock jobs of the warehouse menu on a company year, each opened through its
 * menu code and run on the values of its window: prices recalculated by cost (PRECIOS_ACTUALIZAR)
 * and by family (FAMILIAS_MARGENES), label prices refreshed (ETIQUETAS_PVP), counted units imported
 * (STOCK_IMPORTAR), a warehouse's stock set to zero (STOCK_CERO), and the count sheet
 * (INF_ALM_RECUENTO), the series check (INF_ALM_COMPROBACION), the expiries (INF_CADUCIDADES) and the
 * transfers (INF_TRASPASOS) printed; and the price a line's series gives it (ARTSERIES_COMPROBAR).
 */
class WarehouseJobsTest {

    /**
     * Shared by every test and opened once in companyYear, so the rows a test adds stay for the
     * tests that run after it.
     */
    private static Connection year;

    /**
     * A new folder for each test; print writes its PDFs here.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void companyYear() throws Exception {
	DatabaseServer.registerProcedures();
	year = CompanyCreationTest.year("GESTALMJOBS");
	// Margins 50 and 25 on family F2 give its cost-10 articles the prices 15.00 and 12.50 that the
	// family margin test checks.
	CompanyCreationTest.execute(year, "INSERT INTO FAMILIAS (CODIGO,NOMBRE,MARGENV,MARGEN1,MARGEN2) VALUES ('F2','Ferretería',FALSE,50,25)");
	// Each article's name is its code with only the first letter a capital, so TUERCA is named
	// Tuerca, the form the transfer listing is searched for.
	for (String code : new String[] { "SILLA", "TORNILLO", "TUERCA", "CLAVO", "PERNO", "YOGUR", "LAMPARA" })
	    CompanyCreationTest.execute(year, "INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,TIPOIVA,PSTOCKN,COSTEBRUTO,COSTEFIJO,COSTEMANUAL,ESCALAC,ESCALAV,"
		    + "MARGENV,MARGEN1,MARGEN2) VALUES (?,?,'F2',1,TRUE,10,0,FALSE,4,2,FALSE,0,0)", code, code.charAt(0) + code.substring(1).toLowerCase());
	CompanyCreationTest.execute(year, "INSERT INTO ALMACENES (CODIGO,NOMBRE) VALUES (2,'Tienda')");
    }

    @AfterAll
    static void close() throws Exception {
	// Closes the year first, then the main connection CompanyCreationTest keeps open.
	year.close();
	CompanyCreationTest.main.close();
    }

    private static Object program(String code) throws Exception {
	return new ReleaseMenuCatalog().create(code, TreasuryJobsTest.context(year), new AccountingParams(year));
    }

    /**
     * values holds name and value pairs, so an odd count throws ArrayIndexOutOfBoundsException at
     * the last name. Every page is read and the pages are joined with line breaks, so a match may
     * come from any page.
     */
    private String print(String code, Object... values) throws Exception {
	ReportJob report = (ReportJob) program(code);
	DataRow params = report.getFrame().getParams();
	for (int i = 0; i < values.length; i += 2) params.set((String) values[i], values[i + 1]);
	return String.join("\n", CompanyCreationTest.pdfPages(report, params, year, dir.resolve(code + ".pdf").toFile()));
    }

    @Test
    void aRiseOfTheCostRecalculatesTheTariffsFromTheirMargins() throws Exception {
	PriceRecalcWindow job = (PriceRecalcWindow) program("PRO_PRECIOSACTUALIZAR");
	job.options.mode.setObject("COSTE");
	// As text, '1' lies between '0' and '2', while the letter codes added above sort after '2'.
	job.options.startArticle.setObject("0");
	job.options.endArticle.setObject("2");
	job.options.cost.setObject(new java.math.BigDecimal("10"));
	SalesCleanupJobTest.messages(job, year);
	// The asserted figures are tied by a ratio of 1.20 from cost to PVENTA1 (11.00 × 1.20 = 13.20)
	// and of about 1.21 from PVENTA1 to PVENTAIVA (13.20 × 1.21 = 15.972).
	assertEquals(List.of("11.00,13.20,15.97"), CompanyCreationTest.rows(year, "SELECT COSTEBRUTO,PVENTA1,PVENTAIVA FROM ARTICULOS WHERE CODIGO='1'"));
    }

    @Test
    void theMarginsOfAFamilyGiveItsArticlesTheirPrices() throws Exception {
	FamilyMarginWindow job = (FamilyMarginWindow) program("PRO_FAMILIASMARGENES");
	job.options.family.setObject("F2");
	// Runs the statement the job builds from its options directly, without the job's messages.
	job.prepareQuery(year).executeUpdate();
	// PVENTA1 is 10 × 1.50 = 15.00 and PVENTA2 is 10 × 1.25 = 12.50, from the family's margins of
	// 50 and 25.
	assertEquals(List.of("15.00,12.50"), CompanyCreationTest.rows(year, "SELECT PVENTA1,PVENTA2 FROM ARTICULOS WHERE CODIGO='SILLA'"));
    }

    @Test
    void aChangedPriceQueuesItsLabelOnce() throws Exception {
	LabelPriceWindow job = (LabelPriceWindow) program("PRO_ETIQUETASPVP");
	job.options.warehouse.setObject(1);
	SalesCleanupJobTest.messages(job, year);
	// The job runs twice, and the single ARTICETIQ row with NUMERO 1 asserted below shows that the
	// second run queues nothing more.
	SalesCleanupJobTest.messages(job, year);
	assertEquals(List.of("1,1,1"), CompanyCreationTest.rows(year, "SELECT ALMACEN,ARTICULO,NUMERO FROM ARTICETIQ"));
	// After the job, the label price stored on the article equals its price with tax.
	assertEquals(CompanyCreationTest.rows(year, "SELECT PVENTAIVA FROM ARTICULOS WHERE CODIGO='1'"),
		CompanyCreationTest.rows(year, "SELECT ETIQPVP FROM ARTICULOS WHERE CODIGO='1'"));
    }

    @Test
    void aCountFileSetsTheStockOfEachArticle() throws Exception {
	// The import task needs a display, so on a headless machine the test is aborted rather than
	// failed.
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	Path file = dir.resolve("recuento.csv");
	// The file is written in ISO-8859-1 with ';' between fields, an empty serial and a decimal
	// comma, so '4,5' must be stored as 4.500.
	Files.writeString(file, "ALMACEN;FECHA;ARTICULO;SERIE;UNIDADES\n1;10/03/2026;TORNILLO;;12\n1;10/03/2026;TUERCA;;4,5\n", StandardCharsets.ISO_8859_1);
	StockCountImport job = (StockCountImport) program("PRO_IMPORTARRECUENTOS");
	TaskBase[] task = new TaskBase[1];
	// The task is built on the event dispatch thread; the lambda cannot throw the checked
	// IOException, so it is wrapped.
	EventQueue.invokeAndWait(() -> {
	    try {
		task[0] = job.new Task(file.toString());
	    } catch (java.io.IOException e) {
		throw new IllegalStateException(e);
	    }
	});
	// Polls at most 200 times at 50 ms, about 10 seconds, then asserts whether or not the task has
	// finished.
	for (int i = 0; i < 200 && task[0].isRunning(); i++) Thread.sleep(50);
	assertEquals(List.of("TORNILLO,12.000", "TUERCA,4.500"),
		CompanyCreationTest.rows(year, "SELECT ARTICULO,STOCKUNI FROM ARTICALM WHERE ARTICULO='TORNILLO' OR ARTICULO='TUERCA' ORDER BY ARTICULO"));
    }

    @Test
    void theStockOfAWarehouseIsSetToZero() throws Exception {
	// SILLA holds 7 units in warehouse 2, the only stock row of that warehouse.
	CompanyCreationTest.execute(year, "INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI,STOCKCAJ) VALUES ('SILLA',2,7,0)");
	StockZeroWindow job = (StockZeroWindow) program("PRO_STOCKCERO");
	job.options.warehouse.setObject(2);
	job.options.date.setObject(new XDate(20260331));
	job.prepareQuery(year).executeUpdate();
	assertEquals(List.of("SILLA,0.000"), CompanyCreationTest.rows(year, "SELECT ARTICULO,STOCKUNI FROM ARTICALM WHERE ALMACEN=2"));
	// Zeroing the stock leaves an adjustment line of -7, the units removed.
	assertEquals(List.of("SILLA,-7.000"), CompanyCreationTest.rows(year, "SELECT ARTICULO,UNIDADES FROM AJUSLIN WHERE ALMACEN=2"));
    }

    @Test
    void theCountSheetListsTheStockOfTheArticles() throws Exception {
	CompanyCreationTest.execute(year, "INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI,STOCKCAJ,UBICACION) VALUES ('CLAVO',1,30,0,'P2')");
	// The range 'CLAVN' to 'CLAVP' holds CLAVO alone among the codes added above.
	String text = print("INF_ALMRECUENTO", "ALMACEN", 1, "ARTINI", "CLAVN", "ARTFIN", "CLAVP", "ORDEN", "CODIGO");
	assertTrue(text.contains("CLAVO") && text.contains("P2") && text.contains("30"), text);
    }

    @Test
    void theCheckListsTheArticlesWhoseSeriesDoNotAddUp() throws Exception {
	CompanyCreationTest.execute(year, "INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI,STOCKCAJ) VALUES ('PERNO',1,10,0)");
	// The warehouse stock of 10 stands against 6 in series L1; the two do not add up, so PERNO
	// must be listed.
	CompanyCreationTest.execute(year, "INSERT INTO ARTSERALM (ARTICULO,SERIE,ALMACEN,STOCKUNI,STOCKCAJ) VALUES ('PERNO','L1',1,6,0)");
	String text = print("INF_ALMCOMPROBACION", "ARTICULO", "PERNO");
	assertTrue(text.contains("PERNO") && text.contains("10") && text.contains("6"), text);
    }

    @Test
    void theExpiryListingGivesTheSeriesThatExpireByTheDate() throws Exception {
	CompanyCreationTest.insert(year, "INSERT INTO ARTSERIES (ARTICULO,SERIE,CADUCIDAD) VALUES ('YOGUR','LOTE1',?)", 20260301);
	CompanyCreationTest.insert(year, "INSERT INTO ARTSERIES (ARTICULO,SERIE,CADUCIDAD) VALUES ('YOGUR','LOTE2',?)", 20260901);
	// Their units counted, as the count import gives them.
	for (String serial : new String[] { "LOTE1", "LOTE2" })
	    CompanyCreationTest.execute(year, "CALL STOCK_IMPORTAR (1,?,'YOGUR',?,?)", new XDate(20260105), serial, java.math.BigDecimal.TEN);
	String text = print("INF_CADUCIDADES", "FECHA", new XDate(20260630), "ARTICULO", "YOGUR");
	// LOTE1 expires on the 1st of March, before the 30th of June, and LOTE2 on the 1st of
	// September, after it.
	assertTrue(text.contains("LOTE1") && !text.contains("LOTE2"), text);
    }

    @Test
    void theTransferListingGivesTheLinesOfThePeriod() throws Exception {
	CompanyCreationTest.insert(year, "INSERT INTO TRASPASOS (ANYO,NUMERO,FECHA,ALMSAL,ALMENT) VALUES (2026,1,?,1,2)", 20260210);
	CompanyCreationTest.insert(year, "INSERT INTO TRASPASOS (ANYO,NUMERO,FECHA,ALMSAL,ALMENT) VALUES (2026,2,?,1,2)", 20260510);
	for (int number : new int[] { 1, 2 })
	    CompanyCreationTest.execute(year, "INSERT INTO TRASPLIN (ANYO,NUMERO,LINEA,ARTICULO,UNIDADES,CAJAS) VALUES (2026,?,1,'TUERCA',?,0)", number, 10 * number);
	String text = print("INF_TRASPASOS", "FECHAINI", new XDate(20260101), "FECHAFIN", new XDate(20260331));
	// Only transfer 1, of the 10th of February, falls between January and March; the one of the
	// 10th of May, with its 20 units, stays out.
	assertTrue(text.contains("Tuerca") && text.contains("10.000") && !text.contains("20.000"), text);
    }

    @Test
    void aSeriesPickedGivesTheLineItsSaleOrPurchasePrice() throws Exception {
	// A series type with PRECIOSER true is given to LAMPARA, so picking a series sets the line's
	// price.
	CompanyCreationTest.execute(year, "INSERT INTO ARTSERTIP (CODIGO,NOMBRE,NUMERACION,PRECIOSER) VALUES (1,'Números de serie','M',TRUE)");
	CompanyCreationTest.execute(year, "UPDATE ARTICULOS SET SERTIP=1 WHERE CODIGO='LAMPARA'");
	CompanyCreationTest.execute(year, "INSERT INTO ARTSERIES (ARTICULO,SERIE,PVENTA) VALUES ('LAMPARA','S1',40)");
	// A purchase of S1 at 25, the price the purchase binding must take.
	CompanyCreationTest.insert(year, "INSERT INTO COMALBLIN (PROVEEDOR,NUMERO,LINEA,ARTICULO,ARTSERIE,FECHA,ALMACEN,UNIDADES,PRECIO) VALUES (1,'7',1,'LAMPARA','S1',?,1,1,25)", 20260115);
	FormBase lines = new FormBase(TreasuryJobsTest.context(year), "VENALBLIN", "Líneas");
	DecimalField salePrice = new DecimalField(10, 2), purchasePrice = new DecimalField(10, 2);
	ArticleSearch sale = new ArticleSearch(), purchase = new ArticleSearch();
	sale.bind(lines, new ValueHolder("LAMPARA"), new ValueHolder("M"), new ValueHolder(false), new ValueHolder(1), false, null, null, salePrice);
	purchase.bindPurchases(lines, new ValueHolder("LAMPARA"), new ValueHolder("M"), new ValueHolder(1), true, true, purchasePrice);
	sale.pick("S1");
	purchase.pick("S1");
	assertEquals("S1", sale.getObject());
	// The 40 comes from the series' PVENTA, and the 25 from its purchase line.
	assertEquals(40, salePrice.getDecimal().intValue());
	assertEquals(25, purchasePrice.getDecimal().intValue());
    }
}
