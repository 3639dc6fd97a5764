/*
 * Prints and exports stock reports on one company year, built once in companyYear and shared by
 * every test. companyYear registers the report procedures with XDriver, creates the year and
 * inserts the articles, families, stock, order lines, delivery-note lines and adjustment that the
 * tests read. Tests either print through CompanyCreationTest.pdfPages and search the page text, or
 * stream rows into an xlsx or CSV file with createStreamWriter and read the file back. report and
 * needs set the window values their tests share. Some tests add or update rows of the shared year
 * as they run.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;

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
import lib.io.CsvFileOutput;
import lib.io.XlsxFileOutput;
import lib.util.XDate;

/** The stock reports on a company year, run on their windows' values: the warehouse movements
 * listing (INF_ALM_MOVIMIENTOS), the article needs (INF_NCS_ARTICULOS) and the units deviation of
 * received purchase orders (INF_COMPEDIDOS_DESFASE_UNIDADES) and the stock by supplier (INF_PRO_INVENTARIO), printed into a PDF that is read back,
 * and exported to a spreadsheet or a CSV file. */
class StockReportsTest
{
  private static Connection year;

  @TempDir
  Path dir;

  @BeforeAll
  static void companyYear() throws Exception
  {
    // As ProcedureRegistry2 registers it.
    XDriver.addProcedure("INF_ALM_MOVIMIENTOS", ReportWarehouseMovements.class);
    // Each report's query name is bound to its class, so it can be called by that name on the
    // year's connections.
    XDriver.addProcedure("INF_NCS_ARTICULOS", ReportCreditNoteArticles.class);
    XDriver.addProcedure("INF_COMPEDIDOS_DESFASE_UNIDADES", ReportPurchaseOrderUnitGap.class);
    XDriver.addProcedure("INF_ARTICDESGL", BomExplosionQuery.class);
    XDriver.addProcedure("INF_CLITARIFAS", ArticlePriceReader.class);
    XDriver.addProcedure("CBARTICULO", ArticleLookup.class);
    XDriver.addProcedure("INF_TRAZABILIDAD", ReportTraceability.class);
    XDriver.addProcedure("INF_PRO_INVENTARIO", StockSummary.class);
    // The year is kept in a static field for all tests and closed in close.
    year= CompanyCreationTest.year("GESTSTOCK");
    // Both orders belong to supplier 7; the date goes through insert so that it is bound as a
    // parameter.
    insert("INSERT INTO COMPEDIDOS (ANYO,SERIE,NUMERO,FPEDIDO,PROVEEDOR) VALUES (2026,'A',1,?,7)", 20260115);
    insert("INSERT INTO COMPEDIDOS (ANYO,SERIE,NUMERO,FPEDIDO,PROVEEDOR) VALUES (2026,'A',2,?,7)", 20260120);
    try (Statement st= year.createStatement()) {
      // The other sources of movements, empty: the summary counts every type.
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA) VALUES ('TOR10','TORNILLO 10 MM','F1')");
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA) VALUES ('TUE10','TUERCA 10 MM','F1')");
      st.executeUpdate("INSERT INTO FAMILIAS (CODIGO,NOMBRE) VALUES ('F1','TORNILLERIA')");
      st.executeUpdate("INSERT INTO FAMILIAS (CODIGO,NOMBRE) VALUES ('F2','PINTURAS')");
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA) VALUES ('PIN01','ESMALTE BLANCO','F2')");
      // TOR10 lacks 50 - 10 + 20 = 60 units; TUE10 lacks none; PIN01 lacks 5 - 2 = 3.
      st.executeUpdate("INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI,STOCKMIN) VALUES ('TOR10',1,10,50)");
      st.executeUpdate("INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI,STOCKMIN) VALUES ('TUE10',1,100,10)");
      st.executeUpdate("INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI,STOCKMIN) VALUES ('PIN01',1,0,5)");
      // A sales order line for TOR10 with 30 ordered and 10 served leaves 20 still to serve, which
      // adds to TOR10's need.
      st.executeUpdate("INSERT INTO VENPEDLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,UNIDADES,UNISERVIDO,UNIANULADO,SERVIDO) VALUES (2026,'A',1,1,'TOR10',30,10,0,FALSE)");
      // A pending purchase of 2 PIN01 lowers its need from 5 to 3.
      st.executeUpdate("INSERT INTO COMPEDLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,UNIDADES,UNISERVIDO,UNIANULADO,SERVIDO) VALUES (2026,'A',2,1,'PIN01',2,0,0,FALSE)");
      // Order A/1 was received 20 % short of TOR10 and complete of TUE10.
      st.executeUpdate("INSERT INTO COMPEDLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,NOMBRE,UNIDADES,UNISERVIDO,UNIANULADO,SERVIDO) VALUES (2026,'A',1,1,'TOR10','TORNILLO 10 MM',100,80,0,TRUE)");
      // TUE10 was received in full, so it must not show in the deviation report.
      st.executeUpdate("INSERT INTO COMPEDLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,NOMBRE,UNIDADES,UNISERVIDO,UNIANULADO,SERVIDO) VALUES (2026,'A',1,2,'TUE10','TUERCA 10 MM',50,50,0,TRUE)");
      // Supplier 7's name is what the movement, traceability, deviation and stock reports print.
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('P',7,'SUMINISTROS NORTE')");
      // The prices of the articles, and a table made of four legs.
      st.executeUpdate("INSERT INTO IVATIPOS (CODIGO,PORCENT) VALUES (7,21)");
      // This runs before MESA and PATA are inserted, so only the three earlier articles get VAT
      // type 7 and the price 0.25.
      st.executeUpdate("UPDATE ARTICULOS SET TIPOIVA=7,PVENTA1=0.25");
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,COSTEBRUTO,COSTEFIJO) VALUES ('MESA','MESA COCINA',0,0)");
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,COSTEBRUTO,COSTEFIJO) VALUES ('PATA','PATA PINO',2,0)");
      // MESA is made of 4 PATA at a cost of 2 each, so the breakdown totals 8.
      st.executeUpdate("INSERT INTO ARTICDESGL (ARTICULO,MATPRIMA,CAJAS,UNIDADES) VALUES ('MESA','PATA',0,4)");
    }
    // Delivery notes bring 200 TOR10 and 50 TUE10 into warehouse 1 from supplier 7.
    insert("INSERT INTO COMALBLIN (PROVEEDOR,NUMERO,LINEA,ARTICULO,FECHA,ALMACEN,CAJAS,UNIDADES) VALUES (7,'101',1,'TOR10',?,1,2,200)", 20260203);
    insert("INSERT INTO COMALBLIN (PROVEEDOR,NUMERO,LINEA,ARTICULO,FECHA,ALMACEN,CAJAS,UNIDADES) VALUES (7,'102',1,'TUE10',?,1,1,50)", 20260210);
    // A -15 adjustment leaves TOR10 at 200 - 15 = 185 over purchases and adjustments.
    insert("INSERT INTO AJUSLIN (ALMACEN,FECHA,LINEA,TIPO,ARTICULO,CAJAS,UNIDADES) VALUES (1,?,1,1,'TOR10',0,-15)", 20260301);
  }

  /**
   * The date is passed as an int for CompanyCreationTest.insert to bind into the single parameter.
   */
  private static void insert(String sql, int date) throws Exception
  {
    CompanyCreationTest.insert(year, sql, date);
  }

  @AfterAll
  static void close() throws Exception
  {
    year.close();
    CompanyCreationTest.main.close();
  }

  static AppContext2 context()
  {
    return CompanyCreationTest.context(year, false);
  }

  /** The report and the values of its window: purchases and adjustments, in the year's dates. */
  static MovementListReport report(boolean detailed) throws Exception
  {
    // The params come from the report's own panel, so the values set below are the ones its run
    // reads.
    MovementListReport report= new MovementListReport(context(), new ManagementParams(year));
    DataRow params= report.panel.getParams();
    // Only purchases and adjustments are on, so the movements come from the delivery-note lines
    // and the adjustment.
    for (String type : new String[] { "COMPRAS", "VENTAS", "AJUSTES", "FABENT", "FABSAL", "TRASPASOS" })
      params.set(type, type.equals("COMPRAS") || type.equals("AJUSTES"));
    params.set("FECHAINI", new XDate(20260101));
    params.set("FECHAFIN", new XDate(20261231));
    // DETALLAR and TOTALIZAR are set together, so detail lines always come with per-article
    // totals.
    params.set("DETALLAR", detailed);
    params.set("TOTALIZAR", detailed);
    return report;
  }

  @Test
  void detailedPagesListEachArticlesMovementsAndTheirTotal() throws Exception
  {
    MovementListReport report= report(true);
    DataRow params= report.panel.getParams();
    List<String> pages= CompanyCreationTest.pdfPages(report, params, year, dir.resolve("movimientos.pdf").toFile());
    assertEquals(1, pages.size());
    String text= pages.get(0);
    assertTrue(text.contains("Listado de movimientos de almacén"), text);
    assertTrue(text.contains("TORNILLO 10 MM"), text);
    assertTrue(text.contains("SUMINISTROS NORTE"), text);
    // On TOR10 the purchase is listed before the adjustment.
    assertTrue(text.indexOf("Compra") < text.indexOf("Ajuste"), text);
    assertTrue(text.contains("Total TOR10:"), text);
    // TOR10's total closes its group before TUE10's lines begin, so totals follow each article.
    assertTrue(text.indexOf("Total TOR10:") < text.indexOf("TUERCA 10 MM"), text);
    // 185 is TOR10's balance, 200 - 15.
    assertTrue(text.contains("185"), text);
  }

  @Test
  void summaryExportHasOneRowPerArticleWithItsStock() throws Exception
  {
    MovementListReport report= report(false);
    report.setDestination("Excel");
    File file= dir.resolve("movimientos.xlsx").toFile();
    try (XlsxFileOutput out= new XlsxFileOutput(file)) {
      // A null runner argument streams the rows straight into the xlsx output; the loop drains
      // them, and closing the output writes the file.
      RowReader rows= report.createRunner(null).createStreamWriter(out, year, report.panel.getParams());
      while (rows.nextRow())
        ;
    }
    try (ReadableWorkbook book= new ReadableWorkbook(file)) {
      List<Row> rows= book.getFirstSheet().read();
      // A header and the two articles with movements; PIN01, which has none, gets no row.
      assertEquals(3, rows.size());
      assertEquals("Compras unidades", rows.get(0).getCellText(5));
      // trim removes the padding of the CHAR code.
      assertEquals("TOR10", rows.get(1).getCellText(0).trim());
      // Column 5 holds purchased units, 9 the adjusted units and 17 the resulting stock: 200 - 15
      // = 185 for TOR10 and 50 for TUE10.
      assertEquals(200, rows.get(1).getCellAsNumber(5).get().intValue());
      assertEquals(-15, rows.get(1).getCellAsNumber(9).get().intValue());
      assertEquals(185, rows.get(1).getCellAsNumber(17).get().intValue());
      assertEquals(50, rows.get(2).getCellAsNumber(17).get().intValue());
    }
  }

  @Test
  void theFamilyListingPrintsEachCodeBesideItsNameBelowThePageHeader() throws Exception
  {
    // The report is built from the menu catalog by its code, as the menu would build it.
    ReportJob report= (ReportJob) new ReleaseMenuCatalog().create("INF_FAMLISTADO", context());
    DataRow params= report.getFrame().getParams();
    String text= CompanyCreationTest.pdfPages(report, params, year, dir.resolve("familias.pdf").toFile()).get(0);
    assertTrue(text.contains("F1 TORNILLERIA") && text.contains("F2 PINTURAS"), text);
    JobRunner runner= report.createRunner(params);
    ReportSection2 sheet= runner.createDefaultPage(runner.getPageArea(), year, params);
    // The first item of page 1 of the printable is taken as the table of the listing.
    TableBuilder labels= (TableBuilder) runner.createPrintable(sheet.getBounds(), year, params).getPage(1).items.get(0);
    // The table starts at the top of the default page's area, just below the page header.
    assertEquals(sheet.getBounds().y, labels.getTableBounds().y);
    // The name column lies to the right of the code column.
    assertTrue(labels.getColumnBounds("NOMBRE").x > labels.getColumnBounds("CODIGO").x);
  }

  @Test
  void theCustomerPriceListGivesTheArticlesOfTheFamilyTheirPrice() throws Exception
  {
    // The accounting params are the extra argument this menu code is created with.
    ReportJob report= (ReportJob) new ReleaseMenuCatalog().create("INF_CLITARIFAS", context(), new AccountingParams(year));
    DataRow params= report.getFrame().getParams();
    params.set("CLIENTE", 1);
    // Family F1 limits the list to TOR10 and TUE10; PIN01, of F2, stays out.
    params.set("FAMILIA", "F1");
    String text= CompanyCreationTest.pdfPages(report, params, year, dir.resolve("tarifas.pdf").toFile()).get(0);
    assertTrue(text.contains("TORNILLO 10 MM") && text.contains("TUERCA 10 MM") && !text.contains("ESMALTE"), text);
    // The price 0.25 prints with a decimal comma.
    assertTrue(text.contains("0,25"), text);
  }

  @Test
  void theBreakdownListingValuesTheMaterialsOfAnArticle() throws Exception
  {
    ReportJob report= (ReportJob) new ReleaseMenuCatalog().create("INF_ARTICDESGL", context());
    DataRow params= report.getFrame().getParams();
    params.set("ARTICULO", "MESA");
    String text= CompanyCreationTest.pdfPages(report, params, year, dir.resolve("desgloses.pdf").toFile()).get(0);
    assertTrue(text.contains("MESA COCINA") && text.contains("PATA PINO"), text);
    // The breakdown's total is 4 legs at 2 each, 8.
    assertTrue(text.contains("Total desglose:") && text.contains("8"), text);
  }

  @Test
  void theTraceabilityOfAnArticleWithoutSeriesListsItsMovements() throws Exception
  {
    ReportJob report= (ReportJob) new ReleaseMenuCatalog().create("INF_TRAZABILIDAD", context(), new ManagementParams(year));
    DataRow params= report.getFrame().getParams();
    params.set("ARTICULO", "TOR10");
    String text= CompanyCreationTest.pdfPages(report, params, year, dir.resolve("trazabilidad.pdf").toFile()).get(0);
    // Delivery note 101 from supplier 7 is TOR10's only purchase movement.
    assertTrue(text.contains("SUMINISTROS NORTE") && text.contains("101"), text);
  }

  @Test
  void theStockBySupplierGivesEachArticleTheUnitsBoughtFromIt() throws Exception
  {
    // An article kept in stock, as the articles' window saves it.
    CompanyCreationTest.execute(year, "UPDATE ARTICULOS SET PSTOCKN=TRUE,COSTEBRUTO=1,COSTEFIJO=0,UNICAJA=0 WHERE CODIGO='TOR10'");
    // The cost of the units of a purchase line, as the delivery notes' window stores it.
    CompanyCreationTest.execute(year, "UPDATE COMALBLIN SET COSTEMC=1.5 WHERE ARTICULO='TOR10'");
    ReportJob report= (ReportJob) new ReleaseMenuCatalog().create("INF_PRO_INVENTARIO", context(), new ManagementParams(year));
    DataRow params= report.getFrame().getParams();
    // Supplier 7 is the one TOR10's delivery note came from.
    params.set("PROVEEDOR", 7);
    params.set("PDTRECUNI", Boolean.TRUE);
    String text= CompanyCreationTest.pdfPages(report, params, year, dir.resolve("inventario.pdf").toFile()).get(0);
    assertTrue(text.contains("SUMINISTROS NORTE") && text.contains("TORNILLO 10 MM") && text.contains("Total general:010"), text);
  }

  /** The article needs report and the values of its window: only the needed articles, a page for
   * each family. */
  static ArticleNeedsReport needs() throws Exception
  {
    ArticleNeedsReport report= new ArticleNeedsReport(context(), new ManagementParams(year));
    DataRow params= report.getFrame().getParams();
    params.set("SOLNEC", Boolean.TRUE);
    params.set("EXNSM", Boolean.TRUE);
    params.set("PAGINA", Boolean.TRUE);
    return report;
  }

  @Test
  void articleNeedsPrintOnePageForEachFamilyWithItsNeededArticles() throws Exception
  {
    ArticleNeedsReport report= needs();
    DataRow params= report.getFrame().getParams();
    List<String> pages= CompanyCreationTest.pdfPages(report, params, year, dir.resolve("necesidades.pdf").toFile());
    // One page for each family with needs: F1 for TOR10 and F2 for PIN01.
    assertEquals(2, pages.size());
    String first= pages.get(0), second= pages.get(1);
    assertTrue(first.contains("Informe de necesidades de artículos"), first);
    assertTrue(first.contains("TORNILLERIA"), first);
    // TOR10 needs 60; TUE10, with 100 in stock over a minimum of 10, needs none and is left out.
    assertTrue(first.contains("TORNILLO 10 MM") && first.contains("60"), first);
    assertFalse(first.contains("TUERCA"), first);
    assertFalse(first.contains("PINTURAS"), first);
    assertTrue(second.contains("PINTURAS") && second.contains("ESMALTE BLANCO"), second);
  }

  @Test
  void articleNeedsExportToCsvRepeatsTheFamilyOnEachArticle() throws Exception
  {
    ArticleNeedsReport report= needs();
    File file= dir.resolve("necesidades.csv").toFile();
    try (CsvFileOutput out= new CsvFileOutput(file.getPath())) {
      // The rows stream into the CSV as they do into the xlsx above; closing the output ends the
      // file.
      RowReader rows= report.createRunner(null).createStreamWriter(out, year, report.getFrame().getParams());
      while (rows.nextRow())
        ;
    }
    List<String> lines= java.nio.file.Files.readAllLines(file.toPath());
    // A header and one line for each needed article, so TUE10 is absent here too.
    assertEquals(3, lines.size(), lines.toString());
    assertTrue(lines.get(0).startsWith("\"Familia\";\"Nombre familia\";\"Artículo\""), lines.get(0));
    // The pattern allows the CHAR padding inside the quotes and an optional decimal part on the
    // need.
    assertTrue(lines.get(1).matches("\"F1 *\";\"TORNILLERIA *\";\"TOR10 *\";.*;60(,0+)?"), lines.get(1));
    assertTrue(lines.get(2).matches("\"F2 *\";\"PINTURAS *\";\"PIN01 *\";.*;3(,0+)?"), lines.get(2));
  }

  @Test
  void deviationReportListsTheOrderLinesReceivedWithOtherUnits() throws Exception
  {
    DeviationReport report= new DeviationReport(context(), new AccountingParams(year));
    DataRow params= report.getFrame().getParams();
    // A null DESFASE leaves out no kind of deviation.
    params.set("DESFASE", null);
    List<String> pages= CompanyCreationTest.pdfPages(report, params, year, dir.resolve("desfase.pdf").toFile());
    assertEquals(1, pages.size());
    String text= pages.get(0);
    assertTrue(text.contains("Pedido 2026/A/1") && text.contains("SUMINISTROS NORTE"), text);
    // Order A/1 received 80 of 100 TORNILLO, so it prints -20,00.
    assertTrue(text.contains("TORNILLO 10 MM") && text.contains("-20,00"), text);
    assertFalse(text.contains("TUERCA"), text);
  }

  @Test
  void canonListingPrintsEachArticlesCanonWithItsKind() throws Exception
  {
    try (Statement st= year.createStatement()) {
      // The canon is itself an article, named ECOTASA PILAS.
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA) VALUES ('ECO01','ECOTASA PILAS','F9')");
      // Kind U prints as Unitario, which the test checks below.
      st.executeUpdate("INSERT INTO CANONES (ARTICULO,CANON,TIPO,FACTOR,MATPRIMA,COMPRA,VENTA,NACIONAL,INVISIBLE,VALVENTA)"
        + " VALUES ('TOR10','ECO01','U',2,FALSE,TRUE,TRUE,FALSE,FALSE,FALSE)");
    }
    CanonListReport report= new CanonListReport(context());
    DataRow params= report.getFrame().getParams();
    // Ordering by canon puts ECO01 before the article TOR10 it applies to.
    params.set("ORDEN", "CANON");
    String text= CompanyCreationTest.pdfPages(report, params, year, dir.resolve("canones.pdf").toFile()).get(0);
    assertTrue(text.contains("ECOTASA PILAS") && text.contains("TORNILLO 10 MM"), text);
    assertTrue(text.contains("Unitario"), text);
    // The search for TOR10 starts at ECO01, so ECO01 is printed first.
    assertTrue(text.indexOf("ECO01") < text.indexOf("TOR10", text.indexOf("ECO01")), text);
  }

  @Test
  void deviationFilterTellsShortagesFromSurpluses() throws Exception
  {
    DeviationReport report= new DeviationReport(context(), new AccountingParams(year));
    DataRow params= report.getFrame().getParams();
    // F keeps the shortages, so TOR10's line, received 20 % short, is found.
    params.set("DESFASE", "F");
    bd4.jdbc.SQLQuery shortages= report.createQuery(year, params);
    shortages.run();
    assertTrue(shortages.hasNext());
    assertEquals("TORNILLO 10 MM", shortages.getString("DESCRIP").trim());
    // S keeps the surpluses; no line was received above its order, so the query finds nothing.
    params.set("DESFASE", "S");
    bd4.jdbc.SQLQuery surpluses= report.createQuery(year, params);
    surpluses.run();
    assertFalse(surpluses.hasNext());
  }
}
