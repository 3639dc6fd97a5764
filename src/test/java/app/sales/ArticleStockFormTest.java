/*
 * Drives the articles window and related windows on one company year shared by all tests. Fields
 * are set and verified like typed input, blocks are saved, and the resulting rows are read back
 * with plain queries through CompanyCreationTest.rows. companyYear creates the year, registers the
 * procedures and commits A1, with no series, and L1, with series type 1; tests add further rows as
 * they need them. close releases the year and then the main connection. Because the year is
 * shared, rows written by one test stay visible to the tests that run after it.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The articles window with stock: a count typed on the warehouse line of an article, or of one of
 * its series, is saved as a warehouse adjustment (STOCK_ACTUALIZAR) that the stock follows; a series
 * is registered through ARTSERIES_REGISTRAR, and an article is duplicated through FRM_ARTICULOS.
 */
class ArticleStockFormTest {

    /**
     * Opened once for the class and kept open until close, so every test works on the same data.
     */
    private static Connection year;

    @BeforeAll
    static void companyYear() throws Exception {
	year = CompanyCreationTest.year("GESTARTSTOCK");
	// The procedures are registered after the year exists and before any window calls
	// STOCK_ACTUALIZAR or ARTSERIES_REGISTRAR.
	ProcedureRegistry2.registerProcedures();
	// A1 starts with no stock in warehouse 1, and L1 uses series type 1; both have UNICAJA 0.
	CompanyCreationTest.execute(year, "INSERT INTO ARTICULOS (CODIGO,NOMBRE,UNICAJA) VALUES ('A1','Tornillo',0)");
	CompanyCreationTest.execute(year, "INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI,STOCKCAJ) VALUES ('A1',1,0,0)");
	CompanyCreationTest.execute(year, "INSERT INTO ARTSERTIP (CODIGO,NOMBRE) VALUES (1,'Lotes')");
	CompanyCreationTest.execute(year, "INSERT INTO ARTICULOS (CODIGO,NOMBRE,UNICAJA,SERTIP) VALUES ('L1','Pintura',0,1)");
	// Committed before any window is opened on the year.
	year.commit();
    }

    @AfterAll
    static void close() throws Exception {
	year.close();
	CompanyCreationTest.main.close();
    }

    @Test
    void aCountOnTheWarehouseLineIsSavedAsAnAdjustment() throws Exception {
	// As the menu opens the articles' window.
	ArticleStockForm window = (ArticleStockForm) new ReleaseMenuCatalog().create("FRM_ARTICULOS", CompanyCreationTest.context(year, true), new ManagementParams(year));
	// prepareForms builds the blocks before any of them is loaded.
	window.prepareForms();
	window.stockBlock.load("A1");
	window.warehouseBlock.load("A1", 1);
	window.warehouseBlock.unitStockField.setText("12");
	// After the text is set, the field is marked modified and verified, as a typed entry would be,
	// before the block is saved.
	window.warehouseBlock.unitStockField.setModified(true);
	window.warehouseBlock.unitStockField.verify(true);
	window.warehouseBlock.save();
	// With the stock at 0, both the adjustment line and the new warehouse stock read 12 units,
	// shown with three decimals.
	assertEquals(List.of("A1,12.000"), CompanyCreationTest.rows(year, "SELECT ARTICULO,UNIDADES FROM AJUSLIN WHERE ARTICULO='A1'"));
	assertEquals(List.of("12.000"), CompanyCreationTest.rows(year, "SELECT STOCKUNI FROM ARTICALM WHERE ARTICULO='A1'"));
	// The article's stock block follows the saved count as well.
	assertEquals(0, window.stockBlock.unitStockField.getDecimal().compareTo(new java.math.BigDecimal(12)));
    }

    @Test
    void aCountWithTheBoxesLeftEmptyIsSavedAsAnAdjustment() throws Exception {
	CompanyCreationTest.execute(year, "INSERT INTO ARTICULOS (CODIGO,NOMBRE,UNICAJA) VALUES ('A3','Clavo',0)");
	CompanyCreationTest.execute(year, "INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI,STOCKCAJ) VALUES ('A3',1,0,0)");
	year.commit();
	ArticleStockForm window = (ArticleStockForm) new ReleaseMenuCatalog().create("FRM_ARTICULOS", CompanyCreationTest.context(year, true), new ManagementParams(year));
	window.prepareForms();
	window.stockBlock.load("A3");
	window.warehouseBlock.load("A3", 1);
	// The boxes field is emptied first and then the units set to 7, each marked modified and
	// verified in that order; the empty box count must still let the adjustment through.
	for (Object[] typed : new Object[][] { { window.warehouseBlock.getRow().getField("STOCKCAJ"), "" }, { window.warehouseBlock.unitStockField, "7" } }) {
	    TextField field = (TextField) typed[0];
	    field.setText((String) typed[1]);
	    field.setModified(true);
	    field.verify(true);
	}
	window.warehouseBlock.save();
	assertEquals(List.of("A3,7.000"), CompanyCreationTest.rows(year, "SELECT ARTICULO,UNIDADES FROM AJUSLIN WHERE ARTICULO='A3'"));
	assertEquals(List.of("7.000"), CompanyCreationTest.rows(year, "SELECT STOCKUNI FROM ARTICALM WHERE ARTICULO='A3'"));
    }

    @Test
    void aSeriesIsRegisteredAndItsCountInAWarehouseAdjusted() throws Exception {
	// Built directly instead of through the menu catalog.
	ArticleStockForm window = new ArticleStockForm(CompanyCreationTest.context(year, true), new ManagementParams(year));
	window.prepareForms();
	window.stockBlock.load("L1");
	// A new series S7 for L1 is saved through the lot block and lands in ARTSERIES with TIPO 1,
	// the article's series type.
	window.lotBlock.newRecord();
	window.lotBlock.getRow().set("SERIE", "S7");
	window.lotBlock.save();
	assertEquals(List.of("L1,S7,1"), CompanyCreationTest.rows(year, "SELECT ARTICULO,SERIE,TIPO FROM ARTSERIES WHERE ARTICULO='L1'"));
	// The expiry block holds a series's stock per warehouse: a count of 5 for S7 in warehouse 1
	// becomes an adjustment line tied to the series and sets its ARTSERALM row.
	window.expiryBlock.newRecord();
	window.expiryBlock.getRow().set("SERIE", "S7");
	window.expiryBlock.getRow().set("ALMACEN", 1);
	DecimalField units = (DecimalField) window.expiryBlock.getRow().getField("STOCKUNI");
	units.setText("5");
	units.setModified(true);
	units.verify(true);
	window.expiryBlock.save();
	assertEquals(List.of("L1,S7,5.000"), CompanyCreationTest.rows(year, "SELECT ARTICULO,ARTSERIE,UNIDADES FROM AJUSLIN WHERE ARTICULO='L1'"));
	assertEquals(List.of("S7,5.000"), CompanyCreationTest.rows(year, "SELECT SERIE,STOCKUNI FROM ARTSERALM WHERE ARTICULO='L1'"));
    }

    @Test
    void automaticSerialsAreNumberedByPrefixAndEditedInPlace() throws Exception {
	// Type 3 has NUMERACION A, and N1 uses it for the automatic serials checked below.
	CompanyCreationTest.execute(year, "INSERT INTO ARTSERTIP (CODIGO,NOMBRE,NUMERACION) VALUES (3,'Numeradas','A')");
	CompanyCreationTest.execute(year, "INSERT INTO ARTICULOS (CODIGO,NOMBRE,UNICAJA,SERTIP) VALUES ('N1','Motor',0,3)");
	ArticleStockForm window = new ArticleStockForm(CompanyCreationTest.context(year, true), new ManagementParams(year));
	window.prepareForms();
	window.stockBlock.load("N1");
	// The first record is saved with no serial and gets 1; the two saved as TX* get TX1 and then
	// TX2, numbered within that prefix.
	for (String typed : new String[] { null, "TX*", "TX*" }) {
	    window.lotBlock.newRecord();
	    if (typed != null) window.lotBlock.getRow().set("SERIE", typed);
	    window.lotBlock.save();
	}
	assertEquals("TX2", window.lotBlock.getRow().getValue("SERIE"));
	// TX1 is reloaded and saved with a cost and an expiry and keeps its serial, while the other
	// two keep cost 0 and no expiry.
	window.lotBlock.load("N1", "TX1");
	window.lotBlock.getRow().set("PCOSTE", new java.math.BigDecimal(3));
	window.lotBlock.getRow().set("CADUCIDAD", new lib.util.XDate(20261231));
	window.lotBlock.save();
	assertEquals(List.of("1,0.0000,null", "TX1,3.0000,31-12-2026", "TX2,0.0000,null"),
		CompanyCreationTest.rows(year, "SELECT SERIE,PCOSTE,CADUCIDAD FROM ARTSERIES WHERE ARTICULO='N1'"));
    }

    @Test
    void anArticleKeepsItsFamilyAndALanguageDescription() throws Exception {
	// The language, entered in its window (FRM_IDIOMAS).
	LanguageWindow languages = (LanguageWindow) new ReleaseMenuCatalog().create("FRM_IDIOMAS", CompanyCreationTest.context(year, true));
	// Language 1 is created first so the description line below can refer to it.
	languages.prepareForms();
	languages.currentForm().getRow().set("CODIGO", 1);
	languages.currentForm().getRow().set("NOMBRE", "Inglés");
	languages.currentForm().save();
	ArticleStockForm window = new ArticleStockForm(CompanyCreationTest.context(year, true), new ManagementParams(year));
	window.prepareForms();
	window.stockBlock.newRecord();
	window.stockBlock.getRow().set("CODIGO", "F1");
	window.stockBlock.getRow().set("NOMBRE", "Bolsa");
	((TextField) window.stockBlock.getRow().getField("FAMILIA")).setText("1");
	window.stockBlock.save();
	window.stockBlock.load("F1");
	// The price block holds the language descriptions of the loaded article F1.
	window.priceBlock.newRecord();
	((TextField) window.priceBlock.getRow().getField("IDIOMA")).setText("1");
	window.priceBlock.getRow().set("DESCRIP", "Bag");
	window.priceBlock.save();
	assertEquals(List.of("F1,1"), CompanyCreationTest.rows(year, "SELECT CODIGO,FAMILIA FROM ARTICULOS WHERE CODIGO='F1'"));
	assertEquals(List.of("F1,1,Bag"), CompanyCreationTest.rows(year, "SELECT ARTICULO,IDIOMA,DESCRIP FROM ARTIDIOMAS"));
    }

    @Test
    void anArticleTypedInTheWindowTakesPartInThePriceLabelAndStockJobs() throws Exception {
	ArticleStockForm window = new ArticleStockForm(CompanyCreationTest.context(year, true), new ManagementParams(year));
	window.prepareForms();
	window.stockBlock.newRecord();
	// BOMBILLA is saved with VAT type 1, cost 10 and sale price 14.99.
	for (Object[] value : new Object[][] { { "CODIGO", "BOMBILLA" }, { "NOMBRE", "Bombilla" }, { "FAMILIA", "1" }, { "TIPOIVA", 1 },
		{ "COSTEBRUTO", new java.math.BigDecimal(10) }, { "PVENTA1", new java.math.BigDecimal("14.99") } })
	    window.stockBlock.getRow().set((String) value[0], value[1]);
	window.stockBlock.save();
	// A special tariff at a margin of 25 % follows a rise of 10 % of the cost.
	CompanyCreationTest.execute(year, "INSERT INTO TARIFAS (CODIGO,NOMBRE,MONEDA) VALUES ('9','Mayoristas',1)");
	CompanyCreationTest.execute(year, "INSERT INTO TARIFASPRE (ARTICULO,TARIFA,MARGEN,PRECIO) VALUES ('BOMBILLA','9',25,12.50)");
	// In COSTE mode over BOMA to BOMZ, a range that takes in BOMBILLA, a 10 % rise turns the cost
	// 10 into 11.00 and leaves PVENTA1 at 14.99. The tariff price at a 25 % margin becomes 11 ×
	// 1.25 = 13.75.
	PriceRecalcWindow prices = (PriceRecalcWindow) new ReleaseMenuCatalog().create("PRO_PRECIOSACTUALIZAR", TreasuryJobsTest.context(year), new AccountingParams(year));
	prices.options.mode.setObject("COSTE");
	prices.options.startArticle.setObject("BOMA");
	prices.options.endArticle.setObject("BOMZ");
	prices.options.cost.setObject(new java.math.BigDecimal("10"));
	SalesCleanupJobTest.messages(prices, year);
	assertEquals(List.of("11.00,14.99,13.7500"), CompanyCreationTest.rows(year, "SELECT COSTEBRUTO,PVENTA1,T.PRECIO FROM ARTICULOS,TARIFASPRE T"
		+ " WHERE CODIGO='BOMBILLA' AND T.ARTICULO=CODIGO"));
	// Its price with VAT is queued for one label, and the count sheet lists its stock.
	LabelPriceWindow labels = (LabelPriceWindow) new ReleaseMenuCatalog().create("PRO_ETIQUETASPVP", TreasuryJobsTest.context(year), new AccountingParams(year));
	labels.options.warehouse.setObject(1);
	SalesCleanupJobTest.messages(labels, year);
	assertEquals(List.of("BOMBILLA,1"), CompanyCreationTest.rows(year, "SELECT ARTICULO,NUMERO FROM ARTICETIQ WHERE ARTICULO='BOMBILLA'"));
	// Stock of 8 is inserted directly, and the count sheet for warehouse 1 over the same range,
	// ordered by code, must show the name and the 8.
	CompanyCreationTest.execute(year, "INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI,STOCKCAJ) VALUES ('BOMBILLA',1,8,0)");
	ReportJob sheet = (ReportJob) new ReleaseMenuCatalog().create("INF_ALMRECUENTO", TreasuryJobsTest.context(year), new AccountingParams(year));
	DataRow params = sheet.getFrame().getParams();
	for (Object[] value : new Object[][] { { "ALMACEN", 1 }, { "ARTINI", "BOMA" }, { "ARTFIN", "BOMZ" }, { "ORDEN", "CODIGO" } })
	    params.set((String) value[0], value[1]);
	// Only the text of the first page is checked.
	String text = CompanyCreationTest.pdfPages(sheet, params, year, java.io.File.createTempFile("recuento", ".pdf")).get(0);
	assertTrue(text.contains("Bombilla") && text.contains("8"), text);
    }

    @Test
    void aSeriesTypeTakesItsSizesAndRefusesADashInOne() throws Exception {
	SerialSettingsFrame window = (SerialSettingsFrame) new ReleaseMenuCatalog().create("FRM_ARTSERTIP", CompanyCreationTest.context(year, true));
	window.prepareForms();
	window.serialTypeForm.newRecord();
	window.serialTypeForm.getRow().set("CODIGO", 2);
	window.serialTypeForm.getRow().set("NOMBRE", "Tallas");
	window.serialTypeForm.save();
	window.sizeForm.newRecord();
	window.sizeForm.getRow().set("CODIGO", "M");
	window.sizeForm.save();
	window.sizeForm.newRecord();
	// A size code with a dash fails on save with an SQLException, which leaves M as the only size
	// of type 2.
	window.sizeForm.getRow().set("CODIGO", "X-L");
	assertThrows(java.sql.SQLException.class, window.sizeForm::save);
	assertEquals(List.of("2,M"), CompanyCreationTest.rows(year, "SELECT SERTIP,CODIGO FROM ARTTALLAS"));
    }

    @Test
    void theRatePricesOfAnArticleRiseByThePercentageAsked() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	// Tariff 1 is created, and A1 gets a price of 10 in it through the window's price rates block.
	CompanyCreationTest.execute(year, "INSERT INTO TARIFAS (CODIGO,NOMBRE,MONEDA) VALUES ('1','General',1)");
	ArticleRates window = (ArticleRates) new ReleaseMenuCatalog().create("FRM_TARIFASART", CompanyCreationTest.context(year, true), new AccountingParams(year));
	window.prepareForms();
	window.specialRates.load("A1");
	window.priceRates.newRecord();
	window.priceRates.getRow().set("TARIFA", "1");
	window.priceRates.getRow().set("PRECIO", new java.math.BigDecimal(10));
	window.priceRates.save();
	// The window's menu asks the increment and the date of the new prices.
	java.awt.EventQueue.invokeLater(() -> window.menuButton.doClick());
	RateUpdateDialog dialog = DesktopStartTest.find(RateUpdateDialog.class);
	java.awt.EventQueue.invokeAndWait(() -> {
	    dialog.increment.setObject(new java.math.BigDecimal(10));
	    dialog.date.setObject(new lib.util.XDate(20260401));
	    dialog.setAccepted(true);
	    dialog.closeDialog();
	});
	// Polls every 50 ms, for about five seconds at most, while the tariff price is still 10.0000.
	for (int i = 0; i < 100 && CompanyCreationTest.rows(year, "SELECT PRECIO FROM TARIFASPRE WHERE TARIFA='1'").equals(List.of("10.0000")); i++) Thread.sleep(50);
	// A 10 % increment turns 10 into 11.0000, and the row takes the date given in the dialog.
	assertEquals(List.of("A1,1,11.0000,01-04-2026"), CompanyCreationTest.rows(year, "SELECT ARTICULO,TARIFA,PRECIO,FECHA FROM TARIFASPRE WHERE TARIFA='1'"));
    }

    @Test
    void aDuplicatedArticleIsShownInTheWindow() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	// The real context, to which the proxy below forwards every call except getLogStream.
	AppContext2 granted = CompanyCreationTest.context(year, true);
	// The dialog writes what it does to the log stream of the main window.
	AppContext2 context = (AppContext2) Proxy.newProxyInstance(AppContext2.class.getClassLoader(), new Class<?>[] { AppContext2.class },
		(proxy, method, args) -> method.getName().equals("getLogStream") ? System.out : method.invoke(granted, args));
	ArticleStockForm window = new ArticleStockForm(context, new ManagementParams(year));
	window.prepareForms();
	window.stockBlock.load("A1");
	// The window's Duplicar opens the dialog that asks the code of the copy.
	java.awt.EventQueue.invokeLater(window.copyButton::doClick);
	ArticleDuplicateDialog dialog = DesktopStartTest.find(ArticleDuplicateDialog.class);
	// calculate runs the copy for code A9 on the test thread, and the dialog is then closed on the
	// event thread.
	dialog.codeField.setObject("A9");
	dialog.calculate();
	java.awt.EventQueue.invokeAndWait(dialog::closeDialog);
	// The copy keeps A1's name, and the window's article code moves to the new article.
	assertEquals(List.of("A9,Tornillo"), CompanyCreationTest.rows(year, "SELECT CODIGO,NOMBRE FROM ARTICULOS WHERE CODIGO='A9'"));
	assertEquals("A9", window.stockBlock.articleCode.getObject());
    }
}
