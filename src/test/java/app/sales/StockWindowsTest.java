/*
 * Checks that the warehouse stock windows and the adjustment listing work end to end on one
 * company year. Each window test fills a header panel, saves it, then saves lines, and reads
 * ARTICALM, the stock per article and warehouse, back through SQL. Windows are either built
 * directly on the shared `year` connection or made by ReleaseMenuCatalog on a connection of their
 * own, as the menu does. The two deletion tests then reopen the database to see what outlasts that
 * connection. The listing tests insert AJUSLIN rows directly and search the first PDF page's text
 * for the grouped totals.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;
import lib.util.XDate;

/**
 * The stock windows of the warehouse menu save their documents through their server procedures,
 * which move the stock: a warehouse adjustment (FRM_AJUSTES) and a transfer note (FRM_TRASPASOS);
 * the adjustment listing prints the adjustments of a type, their notes and their totals.
 */
class StockWindowsTest {

    /**
     * Opened once in companyYear and shared by every test, so rows added by one test stay for the
     * rest; checks filter by article, warehouse, type or date to stay apart.
     */
    private static Connection year;

    @BeforeAll
    static void companyYear() throws Exception {
	year = CompanyCreationTest.year("GESTALMACEN");
	// As ProcedureRegistry2 registers them.
	XDriver.addProcedure("FRM_AJUSTES", AdjustmentForm.class);
	XDriver.addProcedure("FRM_AJUSLIN", AdjustmentLines.class);
	XDriver.addProcedure("FRM_TRASPASOS", TransferOrder.class);
	XDriver.addProcedure("FRM_TRASPLIN", TransferLineEditor.class);
	// The tests use warehouse 1 and this warehouse 2, both as adjustment warehouses and as the two
	// ends of a transfer.
	CompanyCreationTest.execute(year, "INSERT INTO ALMACENES (CODIGO,NOMBRE) VALUES (2,'Tienda')");
	CompanyCreationTest.execute(year, "INSERT INTO ARTICULOS (CODIGO,NOMBRE) VALUES ('TORNILLO','Tornillo 10 mm')");
	CompanyCreationTest.execute(year, "INSERT INTO ARTICULOS (CODIGO,NOMBRE) VALUES ('TUERCA','Tuerca 10 mm')");
	// Committed so the connections the deletion tests open on their own also see warehouse 2 and
	// both articles.
	year.commit();
    }

    @AfterAll
    static void close() throws Exception {
	year.close();
	// The year is closed before the shared main connection.
	CompanyCreationTest.main.close();
    }

    @Test
    void anAdjustmentLineAddsItsUnitsToTheStockOfItsWarehouse() throws Exception {
	WarehouseAdjustmentWindow window = new WarehouseAdjustmentWindow(CompanyCreationTest.context(year, true), new ManagementParams(year));
	window.prepareForms();
	window.adjustmentPanel.getRow().set("ALMACEN", 2);
	window.adjustmentPanel.getRow().set("FECHA", new XDate(20260310));
	window.adjustmentPanel.save();
	window.linesPanel.getRow().set("ARTICULO", "TORNILLO");
	window.linesPanel.getRow().set("TIPO", 1);
	window.linesPanel.getRow().set("UNIDADES", new java.math.BigDecimal(12));
	window.linesPanel.getRow().set("CAJAS", 0);
	window.linesPanel.save();
	// The line carries no warehouse of its own; its 12 units land in warehouse 2, the one set on
	// the header.
	assertEquals(List.of("TORNILLO,2,12.000"), CompanyCreationTest.rows(year, "SELECT ARTICULO,ALMACEN,STOCKUNI FROM ARTICALM WHERE ARTICULO='TORNILLO'"));
    }

    @Test
    void anAdjustmentDeletedWithBorrarTakesItsLinesAndTheirStock() throws Exception {
	// Skipped rather than failed on a headless JVM.
	assumeFalse(java.awt.GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	CompanyCreationTest.execute(year, "INSERT INTO ARTICULOS (CODIGO,NOMBRE) VALUES ('TOR','Tornillo 8 mm')");
	CompanyCreationTest.execute(year, "INSERT INTO ARTICULOS (CODIGO,NOMBRE) VALUES ('BRO','Broca 8 mm')");
	// Without this commit the program connection opened next would not see TOR and BRO.
	year.commit();
	// FRM_AJUSTES as the menu opens it, on the program's own connection, closed as Salir closes it.
	Connection program = new EngineConnection("jdbc:bd4://GESTALMACEN_2026_1", "DBA", "SQL");
	// Made through the menu catalog under its menu name, the same way the menu opens FRM_AJUSTES,
	// rather than with the constructor used by the other tests.
	WarehouseAdjustmentWindow window = (WarehouseAdjustmentWindow) new ReleaseMenuCatalog().create("FRM_AJUSTES",
		CompanyCreationTest.context(program, true), new ManagementParams(program));
	window.prepareForms();
	window.adjustmentPanel.newRecord();
	window.adjustmentPanel.getRow().set("ALMACEN", 1);
	window.adjustmentPanel.getRow().set("FECHA", new XDate(20261210));
	window.adjustmentPanel.save();
	// BRO 3 with Cajas left empty, TOR 5 with Cajas 2.
	for (String[] line : new String[][] { { "BRO", "3", null }, { "TOR", "5", "2" } }) {
	    window.linesPanel.newRecord();
	    window.linesPanel.getRow().set("ARTICULO", line[0]);
	    window.linesPanel.getRow().set("TIPO", 1);
	    window.linesPanel.getRow().set("UNIDADES", new java.math.BigDecimal(line[1]));
	    if (line[2] != null) window.linesPanel.getRow().set("CAJAS", Integer.valueOf(line[2]));
	    window.linesPanel.save();
	}
	// TOR's Cajas cleared and saved again: stored as 0 boxes.
	window.linesPanel.getRow().set("CAJAS", null);
	window.linesPanel.save();
	String stock = "SELECT ARTICULO,STOCKUNI,STOCKCAJ FROM ARTICALM WHERE ALMACEN=1 AND (ARTICULO='BRO' OR ARTICULO='TOR') ORDER BY ARTICULO";
	// Units 3 and 5 in warehouse 1. Boxes read 0 for both: BRO's Cajas were never set, and TOR's 2
	// were cleared at the save above.
	assertEquals(List.of("BRO,3.000,0", "TOR,5.000,0"), CompanyCreationTest.rows(program, stock));
	// The adjustment header is removed through the same Borrar helper the quote window test uses,
	// passing the header panel.
	QuoteWindowTest.deletedThroughBorrar(window, window.adjustmentPanel);
	// Closing the program connection first means the checks below, made on a fresh connection, see
	// only what outlasts it.
	program.close();
	try (Connection reader = new EngineConnection("jdbc:bd4://GESTALMACEN_2026_1", "DBA", "SQL")) {
	    assertEquals(List.of(), CompanyCreationTest.rows(reader, "SELECT ALMACEN FROM AJUSTES WHERE FECHA='2026-12-10'"));
	    assertEquals(List.of(), CompanyCreationTest.rows(reader, "SELECT LINEA FROM AJUSLIN WHERE FECHA='2026-12-10'"));
	    // The deletion took both lines and put the stock of each article in warehouse 1 back to 0
	    // units and 0 boxes.
	    assertEquals(List.of("BRO,0.000,0", "TOR,0.000,0"), CompanyCreationTest.rows(reader, stock));
	}
    }

    @Test
    void anAdjustmentLineOfAnUnknownArticleIsRefused() throws Exception {
	WarehouseAdjustmentWindow window = new WarehouseAdjustmentWindow(CompanyCreationTest.context(year, true), new ManagementParams(year));
	window.prepareForms();
	window.adjustmentPanel.getRow().set("ALMACEN", 2);
	window.adjustmentPanel.getRow().set("FECHA", new XDate(20260311));
	window.adjustmentPanel.save();
	window.linesPanel.getRow().set("ARTICULO", "NOEXISTE");
	window.linesPanel.getRow().set("TIPO", 1);
	window.linesPanel.getRow().set("UNIDADES", new java.math.BigDecimal(3));
	window.linesPanel.getRow().set("CAJAS", 0);
	// The save is refused with a ValidationException whose message is the field label "Artículo",
	// and no ARTICALM row is created for the unknown code.
	assertEquals("Art\u00edculo", assertThrows(ValidationException.class, window.linesPanel::save).getMessage());
	assertEquals(List.of(), CompanyCreationTest.rows(year, "SELECT ARTICULO FROM ARTICALM WHERE ARTICULO='NOEXISTE'"));
    }

    /** After a line is saved the window offers the serials of its article in the exit warehouse: the user cancels that list. */
    private static AppContext2 serialsCancelled(AppContext2 program) {
	// Every call is passed to the real context except getTableDefinition. That call gets a serials
	// table on ARTSERALM whose showFiltered does nothing, so the list offered after a line save
	// never appears and the test can continue.
	return (AppContext2) Proxy.newProxyInstance(AppContext2.class.getClassLoader(), new Class<?>[] { AppContext2.class },
		(proxy, method, args) -> "getTableDefinition".equals(method.getName())
			? new TableDefinition((AppContext2) proxy, "Series", "ARTSERALM", "SERIE") {
			    @Override
			    public void showFiltered(String column, DataRow filter, boolean reloadOnSuccess) {
			    }
			}
			: method.invoke(program, args));
    }

    @Test
    void aTransferLineTakesItsUnitsFromOneWarehouseToTheOther() throws Exception {
	// Built directly like the adjustment tests, but on the proxied context so the serials list
	// after the line save stays closed.
	TransferNotesWindow window = new TransferNotesWindow(serialsCancelled(CompanyCreationTest.context(year, true)), new ManagementParams(year));
	window.prepareForms();
	window.mainPanel.getRow().set("ANYO", 2026);
	window.mainPanel.getRow().set("NUMERO", 1);
	window.mainPanel.getRow().set("FECHA", new XDate(20260312));
	window.mainPanel.getRow().set("ALMSAL", 1);
	window.mainPanel.getRow().set("ALMENT", 2);
	window.mainPanel.save();
	window.detailPanel.newRecord();
	window.detailPanel.getRow().set("ARTICULO", "TUERCA");
	window.detailPanel.getRow().set("UNIDADES", new java.math.BigDecimal(5));
	window.detailPanel.getRow().set("CAJAS", 0);
	window.detailPanel.save();
	// The line copies the header's exit and entry warehouses (1 and 2) and its date, which the
	// query result spells day-month-year.
	assertEquals(List.of("2026,1,1,TUERCA,1,2,12-03-2026"), CompanyCreationTest.rows(year, "SELECT ANYO,NUMERO,LINEA,ARTICULO,ALMSAL,ALMENT,FECHA FROM TRASPLIN"));
	// Five units leave warehouse 1, giving -5 there, and enter warehouse 2, giving +5.
	assertEquals(List.of("TUERCA,1,-5.000", "TUERCA,2,5.000"),
		CompanyCreationTest.rows(year, "SELECT ARTICULO,ALMACEN,STOCKUNI FROM ARTICALM WHERE ARTICULO='TUERCA' ORDER BY ALMACEN"));
    }

    @Test
    void aTransferDeletedWithBorrarTakesItsLinesAndTheirStock() throws Exception {
	assumeFalse(java.awt.GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	CompanyCreationTest.execute(year, "INSERT INTO ARTICULOS (CODIGO,NOMBRE) VALUES ('CLAVO','Clavo 5 cm')");
	CompanyCreationTest.execute(year, "INSERT INTO ARTICULOS (CODIGO,NOMBRE) VALUES ('ARANDELA','Arandela 8 mm')");
	year.commit();
	// FRM_TRASPASOS as the menu opens it, on the program's own connection, closed as Salir closes it.
	Connection program = new EngineConnection("jdbc:bd4://GESTALMACEN_2026_1", "DBA", "SQL");
	TransferNotesWindow window = (TransferNotesWindow) new ReleaseMenuCatalog().create("FRM_TRASPASOS",
		serialsCancelled(CompanyCreationTest.context(program, true)), new ManagementParams(program));
	window.prepareForms();
	// Only the date and the entry warehouse are set; the expected stock below shows the units
	// still leave warehouse 1.
	window.mainPanel.newRecord();
	window.mainPanel.getRow().set("FECHA", new XDate(20261210));
	window.mainPanel.getRow().set("ALMENT", 2);
	window.mainPanel.save();
	// ARANDELA 3 with Cajas left empty, CLAVO 6 with Cajas 2, then cleared and saved again.
	for (String[] line : new String[][] { { "ARANDELA", "3", null }, { "CLAVO", "6", "2" } }) {
	    window.detailPanel.newRecord();
	    window.detailPanel.getRow().set("ARTICULO", line[0]);
	    window.detailPanel.getRow().set("UNIDADES", new java.math.BigDecimal(line[1]));
	    if (line[2] != null) window.detailPanel.getRow().set("CAJAS", Integer.valueOf(line[2]));
	    window.detailPanel.save();
	}
	// After the loop the detail row is CLAVO's, so this clears CLAVO's 2 boxes.
	window.detailPanel.getRow().set("CAJAS", null);
	window.detailPanel.save();
	String stock = "SELECT ARTICULO,ALMACEN,STOCKUNI,STOCKCAJ FROM ARTICALM WHERE ARTICULO='ARANDELA' OR ARTICULO='CLAVO' ORDER BY ARTICULO,ALMACEN";
	// Each article is negative in warehouse 1 and positive in warehouse 2 by its units, with 0
	// boxes after the clearing above.
	assertEquals(List.of("ARANDELA,1,-3.000,0", "ARANDELA,2,3.000,0", "CLAVO,1,-6.000,0", "CLAVO,2,6.000,0"), CompanyCreationTest.rows(program, stock));
	// The transfer is deleted from its header panel through the same Borrar helper.
	QuoteWindowTest.deletedThroughBorrar(window, window.mainPanel);
	program.close();
	try (Connection reader = new EngineConnection("jdbc:bd4://GESTALMACEN_2026_1", "DBA", "SQL")) {
	    assertEquals(List.of(), CompanyCreationTest.rows(reader, "SELECT NUMERO FROM TRASPASOS WHERE FECHA='2026-12-10'"));
	    assertEquals(List.of(), CompanyCreationTest.rows(reader, "SELECT LINEA FROM TRASPLIN WHERE FECHA='2026-12-10'"));
	    // After the deletion every row is back to 0 units and 0 boxes in both warehouses.
	    assertEquals(List.of("ARANDELA,1,0.000,0", "ARANDELA,2,0.000,0", "CLAVO,1,0.000,0", "CLAVO,2,0.000,0"), CompanyCreationTest.rows(reader, stock));
	}
    }

    @Test
    void theAdjustmentListingTotalsEachArticleAndEachType(@TempDir File dir) throws Exception {
	CompanyCreationTest.execute(year, "INSERT INTO AJUSTIPOS (CODIGO,NOMBRE) VALUES (5,'Roturas')");
	// Three type-5 lines in warehouse 1, all dated 20260320 through the bound parameter and all
	// with CAJAS 0: TUERCA -3 and -4 (the second with a note), and TORNILLO -2.
	for (String line : new String[] { "1,'TUERCA',5,-3,NULL", "2,'TUERCA',5,-4,'Caja rota'", "3,'TORNILLO',5,-2,NULL" })
	    CompanyCreationTest.insert(year, "INSERT INTO AJUSLIN (ALMACEN,FECHA,LINEA,ARTICULO,TIPO,UNIDADES,OBSERV,CAJAS) VALUES (1,?," + line + ",0)", 20260320);
	year.commit();
	StockAdjustmentReport report = new StockAdjustmentReport(CompanyCreationTest.context(year, true), new ManagementParams(year));
	DataRow params = report.getFrame().getParams();
	// Filtered to type 5, the listing holds only the three lines above.
	params.set("TIPO", 5);
	String text = CompanyCreationTest.pdfPages(report, params, year, new File(dir, "ajustes.pdf")).get(0);
	assertTrue(text.contains("Ajuste:  5 : Roturas"), text);
	// TUERCA has two lines and its own total; TORNILLO has one and none.
	assertTrue(text.indexOf("Tornillo 10 mm") < text.indexOf("Tuerca 10 mm"), text);
	// The article total comes after TUERCA's last line, the one with the note.
	assertTrue(text.indexOf("Total artículo:") > text.indexOf("Caja rota"), text);
	assertTrue(text.indexOf("Caja rota") > text.lastIndexOf("Tuerca 10 mm"), text);
	// The first and last positions match, so exactly one article total is printed: TUERCA's two
	// lines get one, and TORNILLO's single line gets none.
	assertEquals(text.indexOf("Total artículo:"), text.lastIndexOf("Total artículo:"), text);
	// Boxes and units print side by side. TUERCA: boxes 0, units -3 + -4 = -7, giving "0-7". Whole
	// type: boxes 0, units -7 + -2 = -9, giving "0-9".
	assertTrue(text.contains("Total artículo:0-7") && text.contains("Total ajuste:0-9"), text);
    }

    @Test
    void anArticleLastInOneTypeAndFirstInTheNextIsTotalledInEach(@TempDir File dir) throws Exception {
	CompanyCreationTest.execute(year, "INSERT INTO AJUSTIPOS (CODIGO,NOMBRE) VALUES (6,'Mermas')");
	CompanyCreationTest.execute(year, "INSERT INTO AJUSTIPOS (CODIGO,NOMBRE) VALUES (7,'Regalos')");
	CompanyCreationTest.execute(year, "INSERT INTO ARTICULOS (CODIGO,NOMBRE) VALUES ('ZA','Arandela')");
	CompanyCreationTest.execute(year, "INSERT INTO ARTICULOS (CODIGO,NOMBRE) VALUES ('ZB','Brida')");
	// ZA -2 units and 0 boxes in type 6; ZB -3 and -1 in type 6; ZB -4 and -2 in type 7. So ZB is
	// last in type 6 and first in type 7.
	for (String line : new String[] { "11,'ZA',6,-2,0", "12,'ZB',6,-3,-1", "13,'ZB',7,-4,-2" })
	    CompanyCreationTest.insert(year, "INSERT INTO AJUSLIN (ALMACEN,FECHA,LINEA,ARTICULO,TIPO,UNIDADES,CAJAS) VALUES (1,?," + line + ")", 20260320);
	year.commit();
	StockAdjustmentReport report = new StockAdjustmentReport(CompanyCreationTest.context(year, true), new ManagementParams(year));
	DataRow params = report.getFrame().getParams();
	// No TIPO is set; the article range ZA to ZB keeps out the other tests' lines and lets both
	// types 6 and 7 print.
	params.set("ARTINI", "ZA");
	params.set("ARTFIN", "ZB");
	// Type 6 totals boxes 0 + -1 = -1 and units -2 + -3 = -5, giving "-1-5". Type 7 totals -2 and
	// -4, giving "-2-4". No article has two lines within one type, so no article total is printed.
	String text = CompanyCreationTest.pdfPages(report, params, year, new File(dir, "ajustes.pdf")).get(0);
	// Brida's boxes count in the total of each type, and no article total spans the two types.
	assertTrue(text.contains("Total ajuste:-1-5") && text.contains("Total ajuste:-2-4") && !text.contains("Total artículo:"), text);
    }
}
