/*
 * Registers the stored procedures the reports call, then fills one company year with families,
 * articles, delivery notes, customers, an agent, an invoice, till days, tickets and sale notes.
 * Each test runs one listing on those rows. Printed reports are laid out through their JobRunner
 * and read back as PDF text, and exports stream rows into xlsx files that fastexcel reads back.
 * Some procedures are called directly and their result sets compared. Rows that a test adds to the
 * shared year stay there for any test run after it.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dhatim.fastexcel.reader.ReadableWorkbook;
import org.dhatim.fastexcel.reader.Row;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bd4.jdbc.XDriver;
import lib.io.XlsxFileOutput;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

/** The listings of a company year run on their windows' values: the article listing
 * (ArticleListingModule, printed by its document) and the export of the sales commissions
 * (INF_COMISIONES_VENTAS), read back from the PDF and the spreadsheet. */
class ListingReportsTest extends ListingTestBase
{
  @BeforeAll
  static void companyYear() throws Exception
  {
    // Each procedure name that the reports or the tests CALL is registered with its class before
    // the year is created.
    XDriver.addProcedure("INF_COMISIONES_VENTAS", ReportCommissionSales.class);
    XDriver.addProcedure("INF_VENTAS_ARTICULOS", SalesDeliveryQuery.class);
    XDriver.addProcedure("INF_COMVEN_ARTICULOS", QueryBase.class);
    XDriver.addProcedure("INF_COMVEN_PERSONAL", RecordListing.class);
    XDriver.addProcedure("TIPOS_COMPROBAR", ExistenceChecker.class);
    XDriver.addProcedure("CAJASPVH_SELECT", CashClose.class);
    XDriver.addProcedure("INF_TPV_PERIODO", ReportPosPeriod.class);
    year= CompanyCreationTest.year("GESTLIST");
    try (Statement st= year.createStatement()) {
      st.executeUpdate("INSERT INTO FAMILIAS (CODIGO,NOMBRE) VALUES ('F1','TORNILLERIA')");
      st.executeUpdate("INSERT INTO FAMILIAS (CODIGO,NOMBRE) VALUES ('F2','PINTURAS')");
      // AAA01 is named TUERCA, so code order (AAA01, ARA05, TOR10) differs from name order
      // (ARANDELA, TORNILLO, TUERCA). The two article-listing tests depend on that.
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,MEDIDA,PVENTA1) VALUES ('TOR10','TORNILLO 10 MM','F1','UD',0.15)");
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,MEDIDA,PVENTA1) VALUES ('ARA05','ARANDELA 5 MM','F1','UD',0.05)");
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,MEDIDA,PVENTA1) VALUES ('PIN01','ESMALTE BLANCO','F2','L',12.40)");
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,MEDIDA,PVENTA1) VALUES ('AAA01','TUERCA 10 MM','F1','UD',0.08)");
      // Notes 1 and 2 (invoiced) sell 150 units of TOR10 for 15.00 + 6.75; note 3, pending, 2 of PIN01.
      st.executeUpdate("INSERT INTO VENALBLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,TIPOLIN,CAJAS,UNIDADES,PRECIO,DESCUENTO) VALUES (2026,'A',1,1,'TOR10','A',1,100,0.15,0)");
      // 50 × 0.15 = 7.50, less 10%, is 6.75. With note 1's 15.00 that makes the 21,75 the article
      // sales report must print.
      st.executeUpdate("INSERT INTO VENALBLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,TIPOLIN,CAJAS,UNIDADES,PRECIO,DESCUENTO) VALUES (2026,'A',2,1,'TOR10','A',1,50,0.15,10)");
      st.executeUpdate("INSERT INTO VENALBLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,TIPOLIN,CAJAS,UNIDADES,PRECIO,DESCUENTO) VALUES (2026,'A',3,1,'PIN01','A',0,2,12.40,0)");
      // Only customer 43 has a CLIENTES row; 44 exists as a contact only.
      st.executeUpdate("INSERT INTO CLIENTES (TIPO,CODIGO) VALUES ('C',43)");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',43,'FERRETERIA SUR')");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',44,'PINTURAS NORTE')");
      // Contact R 12 is the agent of the delivery notes below and the name the commission export
      // shows.
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('R',12,'ANA GARCIA')");
      // Two delivery notes of invoice 2026/A/5 at 10 %, and one not invoiced, which earns nothing yet.
      st.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,REPRESENTANTE,FACANYO,FACSERIE,FACNUMERO,TOTALBARAN,COMISION) VALUES (2026,'A',1,43,12,2026,'A',5,300,10)");
      // Invoice 5 gathers 300 + 200 = 500, and 10% of that is the 50 the commission export
      // expects. Note 3's 999 must stay out of that sum.
      st.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,REPRESENTANTE,FACANYO,FACSERIE,FACNUMERO,TOTALBARAN,COMISION) VALUES (2026,'A',2,43,12,2026,'A',5,200,10)");
      st.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,REPRESENTANTE,TOTALBARAN,COMISION) VALUES (2026,'A',3,43,12,999,10)");
    }
    // The invoice's date is the day before the start of the invoice period used in the agent-sales
    // test, which therefore finds nothing.
    CompanyCreationTest.insert(year, "INSERT INTO VENFACTURAS (ANYO,SERIE,NUMERO,FECHA) VALUES (2026,'A',5,?)", 20260310);
    // The days of the point of sale's till 1 of warehouse 1, and what was sold and collected on them.
    for (int day : new int[] { 20260302, 20260303 })
      insert("INSERT INTO CAJASPVH (ALMACEN,NUMERO,FECHA) VALUES (1,1,?)", day);
    // On the 2nd, a ticket of 20.00 paid 5.00 in cash and the rest by card, and delivery note 2026/A/1 (300.00).
    insert("INSERT INTO TICKETS (FECHA,ALMACEN,CAJA,TIPO,NUMERO,CODIGO,HORA,TOTAL,ENTREGADO,BANTARJETA) VALUES (?,1,1,'T',1,1,?,20,5,1)", 20260302, new XTime(103000000));
    // Links delivery note 2026/A/1 (total 300) to the till's first day, where the export shows it
    // in the Albaranes column.
    insert("INSERT INTO CAJASALB (ALMACEN,NUMERO,FECHA,ALBANYO,ALBSERIE,ALBNUMERO) VALUES (1,1,?,2026,'A',1)", 20260302);
    // On the 3rd, a ticket of 8.00 in cash.
    insert("INSERT INTO TICKETS (FECHA,ALMACEN,CAJA,TIPO,NUMERO,CODIGO,HORA,TOTAL) VALUES (?,1,1,'T',2,2,?,8)", 20260303, new XTime(120000000));
    // Sale notes of till 1 of warehouse 2: 43 still owes 70.00 of note 3; note 4 is paid, note 5 is another customer's.
    insert("INSERT INTO TICKETS (FECHA,ALMACEN,CAJA,TIPO,NUMERO,CODIGO,CLIENTE,TOTAL,ENTREGADO,PENDIENTE,OBSERV) VALUES (?,2,1,'N',3,3,43,120,50,TRUE,'PAGARA EL LUNES')", 20260304);
    insert("INSERT INTO TICKETS (FECHA,ALMACEN,CAJA,TIPO,NUMERO,CODIGO,CLIENTE,TOTAL,ENTREGADO,PENDIENTE) VALUES (?,2,1,'N',4,4,43,30,30,FALSE)", 20260304);
    insert("INSERT INTO TICKETS (FECHA,ALMACEN,CAJA,TIPO,NUMERO,CODIGO,CLIENTE,TOTAL,PENDIENTE) VALUES (?,2,1,'N',5,5,44,10,TRUE)", 20260305);
  }

  /** The article listing's pages for the values of its window, read back from the PDF. */
  private String articleListing(Map<String, Object> values) throws Exception
  {
    // The window's own params row takes the values and is handed to both the runner and the
    // document. The sheet is built first because the body is rendered inside its bounds.
    ArticleListingModule module= new ArticleListingModule(context(), new ManagementParams(year));
    DataRow params= module.getFrame().getParams();
    values.forEach(params::set);
    JobRunner runner= module.createRunner(params);
    ReportTemplate document= module.createDocument(params);
    ReportSection2 sheet= document.createSheet(runner.getPageArea(), year, params);
    List<ReportPage[]> pages= runner.collectPages(sheet, document.render(sheet.getBounds(), year, params));
    // Every article listing here fits on one page, so only page 0's text is returned.
    assertEquals(1, pages.size());
    return CompanyCreationTest.pdfPages(runner, pages, dir.resolve("articulos.pdf").toFile()).get(0);
  }

  @Test
  void articleListingPrintsEachFamilyWithItsArticlesInNameOrder() throws Exception
  {
    // ARTINI A to ARTFIN TZ spans all four codes and no family is set, so both families print.
    // Articles are expected by name within each family, F1 before F2.
    String text= articleListing(Map.of("ARTINI", "A", "ARTFIN", "TZ"));
    assertTrue(text.contains("Familia:  F1  :  TORNILLERIA") && text.contains("PINTURAS"), text);
    assertTrue(text.indexOf("ARANDELA 5 MM") < text.indexOf("TORNILLO 10 MM"), text);
    assertTrue(text.indexOf("TORNILLO 10 MM") < text.indexOf("TUERCA 10 MM"), text);
    assertTrue(text.indexOf("TUERCA 10 MM") < text.indexOf("ESMALTE BLANCO"), text);
    assertTrue(text.contains("UD ARA05") && text.contains("L PIN01"), text);
  }

  @Test
  void articleListingOfOneFamilyInCodeOrder() throws Exception
  {
    // F1 with ALFABETICO false orders by code: AAA01 (TUERCA), ARA05 (ARANDELA), then TOR10
    // (TORNILLO). Family F2's PIN01 is excluded.
    String text= articleListing(Map.of("FAMILIA", "F1", "ALFABETICO", Boolean.FALSE));
    assertTrue(text.indexOf("TUERCA 10 MM") < text.indexOf("ARANDELA 5 MM"), text);
    assertTrue(text.indexOf("ARANDELA 5 MM") < text.indexOf("TORNILLO 10 MM"), text);
    assertFalse(text.contains("PINTURAS") || text.contains("ESMALTE"), text);
  }

  @Test
  void articleSalesOfInvoicedNotesPrintEachArticlesUnitsAmountAndTheFilters() throws Exception
  {
    ArticleSalesReport report= new ArticleSalesReport(context(), new ManagementParams(year));
    DataRow params= report.getFrame().getParams();
    // SITUACION F keeps only the invoiced notes 1 and 2, with 150 units of TOR10. Pending note 3's
    // PIN01 must not appear.
    params.set("SITUACION", "F");
    report.optionCheck.setSelected(true);
    List<String> pages= CompanyCreationTest.pdfPages(report, params, year, dir.resolve("ventas.pdf").toFile());
    assertEquals(1, pages.size());
    String text= pages.get(0);
    assertTrue(text.contains("Informe de ventas por artículo"), text);
    assertTrue(text.contains("TORNILLO 10 MM") && text.contains("150,00") && text.contains("21,75"), text);
    assertFalse(text.contains("ESMALTE"), text);
    assertTrue(text.contains("Situación:  facturados"), text);
  }

  @Test
  void articlePurchasesInvoicedInAPeriodCountOnlyTheNotesOfItsInvoices() throws Exception
  {
    // Supplier 7's notes of AAA01: 10 units invoiced on 10 March, 20 invoiced in April.
    insert("INSERT INTO COMFACTURAS (PROVEEDOR,FECHA,NUMERO) VALUES (7,?,'F1')", 20260310);
    insert("INSERT INTO COMFACTURAS (PROVEEDOR,FECHA,NUMERO) VALUES (7,?,'F2')", 20260415);
    insert("INSERT INTO COMALBARANES (PROVEEDOR,FECHA,NUMERO,FACFECHA,FACNUMERO) VALUES (7,?,'P1',?,'F1')", 20260301, new XDate(20260310));
    insert("INSERT INTO COMALBARANES (PROVEEDOR,FECHA,NUMERO,FACFECHA,FACNUMERO) VALUES (7,?,'P2',?,'F2')", 20260302, new XDate(20260415));
    insert("INSERT INTO COMALBLIN (PROVEEDOR,FECHA,NUMERO,LINEA,ARTICULO,UNIDADES,PRECIO,DESCUENTO) VALUES (7,?,'P1',1,'AAA01',10,1,0)", 20260301);
    insert("INSERT INTO COMALBLIN (PROVEEDOR,FECHA,NUMERO,LINEA,ARTICULO,UNIDADES,PRECIO,DESCUENTO) VALUES (7,?,'P2',1,'AAA01',20,1,0)", 20260302);
    try (PreparedStatement ps= year.prepareStatement("CALL INF_COMVEN_ARTICULOS (?,?,?,?,?,?,?,?,?,?,?,?)")) {
      // Besides the three trailing booleans, only these are set: the article range AAA01 to AAA01
      // in positions four and five, F in seven, and two dates. The second date is invoice F1's
      // date, so F1's 10 units count and F2's 20, invoiced later, do not.
      Object[] args= { null, null, null, "AAA01", "AAA01", null, "F", new XDate(20260301), new XDate(20260310), true, false, false };
      for (int i= 0; i < args.length; i++)
        ps.setObject(i + 1, args[i]);
      try (ResultSet rs= ps.executeQuery()) {
        assertTrue(rs.next());
        assertEquals(10, rs.getBigDecimal("UNIDADES").intValue(), "the invoice of the period's last day counts, April's does not");
      }
    }
  }

  /** What agent 12 sold of each article (INF_COMVEN_PERSONAL), as "article units". */
  private List<String> agentSales(boolean noArticle, String invoices, XDate invoiceFrom, XArray types) throws Exception
  {
    List<String> sold= new ArrayList<>();
    try (PreparedStatement ps= year.prepareStatement("CALL INF_COMVEN_PERSONAL (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
      // All sixteen arguments are positional. The fifth is noArticle, the eighth and ninth are the
      // invoice filter and its start, and the eleventh is true only when a type list goes in the
      // twelfth. The last is agent 12.
      Object[] args= { null, null, null, null, noArticle, null, null, invoices, invoiceFrom, null, types == null ? null : true, types, true, false, false, 12 };
      for (int i= 0; i < args.length; i++)
        ps.setObject(i + 1, args[i]);
      try (ResultSet rs= ps.executeQuery()) {
        while (rs.next())
          sold.add(rs.getString("ARTICULO").trim() + " " + rs.getBigDecimal("UNIDADES").intValue());
      }
    }
    return sold;
  }

  @Test
  void agentSalesCountOnlyTheInvoicePeriodTheTypesAndTheLinesAsked() throws Exception
  {
    // Agent 12's pending note 3 also has a line of 1 unit without article; PIN01 is of type T1.
    try (Statement st= year.createStatement()) {
      st.executeUpdate("INSERT INTO REPRESENTANTES (TIPO,CODIGO) VALUES ('R',12)");
      st.executeUpdate("INSERT INTO ARTTIPOS (TIPO,ARTICULO) VALUES ('T1','PIN01')");
      st.executeUpdate("INSERT INTO VENALBLIN (ANYO,SERIE,NUMERO,LINEA,TIPOLIN,UNIDADES,PRECIO,DESCUENTO) VALUES (2026,'A',3,2,'A',1,5,0)");
    }
    assertEquals(List.of(), agentSales(false, "F", new XDate(20260311), null), "invoice 2026/A/5 of 10 March is before the period");
    // Type T1 covers PIN01 alone, so TOR10 drops out.
    assertEquals(List.of("PIN01 2"), agentSales(false, null, null, XArray.valueOf("T1")));
    assertEquals(List.of("PIN01 2", "TOR10 150"), agentSales(false, null, null, null));
    // noArticle adds the unit line without article inserted above, and it comes first.
    assertEquals(List.of(" 1", "PIN01 2", "TOR10 150"), agentSales(true, null, null, null));
  }

  @Test
  void orderSummaryAndProjectProfitOfOneCustomerListOnlyHis() throws Exception
  {
    XDriver.addProcedure("INF_VENPEDIDOS_RESUMEN", OrderSummaryRows.class);
    XDriver.addProcedure("INF_PROYECTOS_RENTABILIDAD", ProjectProfitQuery.class);
    XDriver.addProcedure("QUERY", QueryCursor.class);
    try (Statement st= year.createStatement()) {
      st.executeUpdate("INSERT INTO VENPEDIDOS (ANYO,SERIE,NUMERO,CLIENTE,DTOCOM,DTOESP,DTOPPAG,CAMBIO) VALUES (2026,'A',1,43,0,0,0,1)");
      st.executeUpdate("INSERT INTO VENPEDIDOS (ANYO,SERIE,NUMERO,CLIENTE,DTOCOM,DTOESP,DTOPPAG,CAMBIO) VALUES (2026,'A',2,44,0,0,0,1)");
      st.executeUpdate("INSERT INTO VENPEDLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,UNIDADES,UNISERVIDO,UNIANULADO,PRECIO,DESCUENTO) VALUES (2026,'A',1,1,'TOR10',10,0,0,0.15,0)");
      st.executeUpdate("INSERT INTO VENPEDLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,UNIDADES,UNISERVIDO,UNIANULADO,PRECIO,DESCUENTO) VALUES (2026,'A',2,1,'PIN01',3,0,0,12.40,0)");
      st.executeUpdate("INSERT INTO PROYECTOS (CODIGO,NOMBRE,CLIENTE,OCULTO) VALUES (1,'OBRA SUR',43,FALSE)");
      st.executeUpdate("INSERT INTO PROYECTOS (CODIGO,NOMBRE,CLIENTE,OCULTO) VALUES (2,'OBRA NORTE',44,FALSE)");
    }
    // Orders 1 and 2 belong to 43 and 44. With 43 in the seventh argument only order 1 remains: 10
    // × 0.15 = 1.50.
    assertEquals(List.of("43 1.50"), customerRows("CALL INF_VENPEDIDOS_RESUMEN (?,?,?,?,?,?,?,?,?,?)", "PEDIDOI", null, null, null, null, null, 43, null, null, "CLIENTE", false));
    // Only project 1, OBRA SUR, belongs to customer 43.
    assertEquals(List.of("43 1"), customerRows("CALL INF_PROYECTOS_RENTABILIDAD (?,?,?,?,?)", "PROYECTO", 43, null, null, null, null));
  }

  /** The customer and the column of each row that the call returns. */
  private static List<String> customerRows(String call, String column, Object... args) throws Exception
  {
    List<String> rows= new ArrayList<>();
    try (PreparedStatement ps= year.prepareStatement(call)) {
      for (int i= 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
      try (ResultSet rs= ps.executeQuery()) {
        while (rs.next())
          rows.add(rs.getInt("CLIENTE") + " " + rs.getObject(column));
      }
    }
    return rows;
  }

  @Test
  void tillSalesExportHasOneRowPerDayWithItsTotalsByPayment() throws Exception
  {
    SalesReportDefinition report= new SalesReportDefinition(context());
    DataRow params= report.getFrame().getParams();
    params.set("ALMACEN", 1);
    params.set("CAJA", 1);
    // Till 1 of warehouse 1, with only a start date set.
    params.set("FECHAINI", new XDate(20260301));
    File file= dir.resolve("tpv.xlsx").toFile();
    try (XlsxFileOutput out= new XlsxFileOutput(file)) {
      // The runner gets no params; they go to createStreamWriter instead.
      RowReader rows= report.createRunner(null).createStreamWriter(out, year, params);
      while (rows.nextRow())
        ;
    }
    try (ReadableWorkbook book= new ReadableWorkbook(file)) {
      List<Row> rows= book.getFirstSheet().read();
      // A caption row and one row per till day: the two CAJASPVH days give 3 rows.
      assertEquals(3, rows.size());
      assertEquals("Albaranes", rows.get(0).getCellText(5));
      assertEquals(java.time.LocalDate.of(2026, 3, 2), rows.get(1).getCellAsDate(2).get().toLocalDate());
      // On day one: ticket total 20 in column 3, the 300 delivery note in column 5, 5 in cash in
      // column 7, and 20 − 5 = 15 by card in column 8. Day two has only 8 in cash.
      assertEquals(20, rows.get(1).getCellAsNumber(3).get().intValue());
      assertEquals(300, rows.get(1).getCellAsNumber(5).get().intValue());
      assertEquals(5, rows.get(1).getCellAsNumber(7).get().intValue());
      assertEquals(15, rows.get(1).getCellAsNumber(8).get().intValue());
      assertEquals(8, rows.get(2).getCellAsNumber(7).get().intValue());
    }
  }

  @Test
  void pendingNotesExportOfOneCustomerListsWhatHeStillOwes() throws Exception
  {
    PendingNotesListing report= new PendingNotesListing(context(), new AccountingParams(year));
    DataRow params= report.getFrame().getParams();
    // Ordered by customer and limited to 43. Note 4 is paid and note 5 is customer 44's, so one
    // data row follows the caption.
    params.set("ORDEN", "CLIENTE");
    params.set("CLIENTE", 43);
    File file= dir.resolve("notas.xlsx").toFile();
    try (XlsxFileOutput out= new XlsxFileOutput(file)) {
      RowReader rows= report.createRunner(null).createStreamWriter(out, year, params);
      while (rows.nextRow())
        ;
    }
    try (ReadableWorkbook book= new ReadableWorkbook(file)) {
      List<Row> rows= book.getFirstSheet().read();
      assertEquals(2, rows.size());
      assertEquals(3, rows.get(1).getCellAsNumber(2).get().intValue());
      assertEquals("FERRETERIA SUR", rows.get(1).getCellText(5).trim());
      // What remains owed on note 3: 120 total less 50 paid is 70. Column 9 holds its OBSERV text.
      assertEquals(70, rows.get(1).getCellAsNumber(8).get().intValue());
      assertEquals("PAGARA EL LUNES", rows.get(1).getCellText(9).trim());
    }
  }

  @Test
  void commissionExportSplitsTheRepresentativeAndSumsEachInvoice() throws Exception
  {
    SalesCommissionExport report= new SalesCommissionExport(context());
    File file= dir.resolve("comisiones.xlsx").toFile();
    try (XlsxFileOutput out= new XlsxFileOutput(file)) {
      // The export takes no params, so null is passed.
      RowReader rows= report.createRunner(null).createStreamWriter(out, year, null);
      while (rows.nextRow())
        ;
    }
    try (ReadableWorkbook book= new ReadableWorkbook(file)) {
      List<Row> rows= book.getFirstSheet().read();
      // One row, for agent 12 and invoice 5; uninvoiced note 3 is left out.
      assertEquals(2, rows.size());
      assertEquals("Importe comisión", rows.get(0).getCellText(10));
      // The representative is split into its code, 12, and the contact's name.
      assertEquals(12, rows.get(1).getCellAsNumber(0).get().intValue());
      assertEquals("ANA GARCIA", rows.get(1).getCellText(1).trim());
      // Column 4 is invoice number 5, column 8 the summed notes 300 + 200 = 500, and column 10 the
      // commission, 10% of 500 = 50.
      assertEquals(5, rows.get(1).getCellAsNumber(4).get().intValue());
      assertEquals(500, rows.get(1).getCellAsNumber(8).get().intValue());
      assertEquals(50, rows.get(1).getCellAsNumber(10).get().intValue());
    }
  }

  @Test
  void tillSalesOfAPeriodPrintOneLinePerDayOfTheTill() throws Exception
  {
    PeriodSalesReport report= new PeriodSalesReport(context());
    DataRow params= report.getFrame().getParams();
    params.set("FECHAINI", new XDate(20260301));
    params.set("FECHAFIN", new XDate(20260331));
    params.set("ALMACEN", 1);
    JobRunner runner= report.createRunner(params);
    // Only the body is rendered, straight on the runner's page area, so collectPages gets null for
    // the sheet.
    ReportSection2 body= report.createDocument().render(runner.getPageArea(), year, params);
    String text= CompanyCreationTest.pdfPages(runner, runner.collectPages(null, body), dir.resolve("periodo.pdf").toFile()).get(0);
    // Warehouse 1's till sold 20.00 and 8.00 on two days; warehouse 2's notes are left out.
    assertTrue(text.contains("02-03-2026 20.00") && text.contains("03-03-2026 8.00"), text);
    // 120.00 is the total of warehouse 2's sale note 3, so its absence shows the ALMACEN filter is
    // applied.
    assertFalse(text.contains("120.00"), text);
  }
}
