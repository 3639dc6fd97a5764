/*
 * Runs each report on a company year filled once in companyYear, then reads the output back
 * through the sheet or the PDF text and checks the rows and amounts the inserted data should give.
 * companyYear registers the procedures by name, creates the year and inserts the articles,
 * suppliers, client, jobs, worker, quote, contract and notes that every test shares, so the tests
 * only read that data. sheetRows drives a report's stream writer into an xlsx file and reads its
 * first sheet back. pdfText, context, insert, dir and year come from ListingTestBase.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.dhatim.fastexcel.reader.ReadableWorkbook;
import org.dhatim.fastexcel.reader.Row;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bd4.jdbc.XDriver;
import lib.io.XlsxFileOutput;
import lib.util.XDate;
import lib.util.XTime;

/** The purchase listings by article and by supplier, the job list, the worker hours and the
 * budget deviations, run on their windows' values and read back from the PDF or the sheet. */
class PurchaseJobListingsTest extends ListingTestBase
{
  @BeforeAll
  static void companyYear() throws Exception
  {
    // As ProcedureRegistry2 registers them.
    XDriver.addProcedure("INF_COMPRAS_ARTICULOS", ReportPurchasesArticles.class);
    // Each name maps a procedure call to its class, so the reports' calls by these names reach the
    // classes under test.
    XDriver.addProcedure("INF_COMPRAS_PROVEEDORES", ReportPurchasesSuppliers.class);
    XDriver.addProcedure("INF_TRABAJOS", ReportJobs.class);
    XDriver.addProcedure("INF_OPERARIOS_HORAS", ReportOperatorHours.class);
    XDriver.addProcedure("INF_PRESUP_DESVIACIONES", ReportQuoteDeviations.class);
    XDriver.addProcedure("CONTRATOS_PARTES", ContractReports.class);
    XDriver.addProcedure("INF_VENTAS_MENSUALES_CLIENTE", ReportMonthlySalesCustomer.class);
    XDriver.addProcedure("INF_VENTAS_MENSUALES", ReportMonthlySales.class);
    // Every test reads this one connection, so nothing a test writes may change what the others
    // expect.
    year= CompanyCreationTest.year("GESTLIST2");
    try (Statement st= year.createStatement()) {
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,MEDIDA) VALUES ('TOR10','TORNILLO 10 MM','F1','UD')");
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,MEDIDA) VALUES ('PIN01','ESMALTE BLANCO','F2','L')");
      st.executeUpdate("INSERT INTO PROVEEDORES (TIPO,CODIGO) VALUES ('P',7)");
      st.executeUpdate("INSERT INTO PROVEEDORES (TIPO,CODIGO) VALUES ('P',8)");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('P',7,'SUMINISTROS ESTE')");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('P',8,'PINTURAS OESTE')");
      st.executeUpdate("INSERT INTO CLIENTES (TIPO,CODIGO) VALUES ('C',43)");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',43,'FERRETERIA SUR')");
      // Job 1 is in situation 1 and job 2 in situation 3, and the job list test hides job 2 by
      // unticking situation 3.
      st.executeUpdate("INSERT INTO TRABAJOS (ANYO,DEPARTAMENTO,NUMERO,SITUACION,CLIENTE,PROYECTO,REFERENCIA,TOTALMAT,TOTALMOB) VALUES (2026,'MT',1,'1',43,5,'REPARAR PUERTA',40,60)");
      st.executeUpdate("INSERT INTO TRABAJOS (ANYO,DEPARTAMENTO,NUMERO,SITUACION,CLIENTE,PROYECTO,REFERENCIA) VALUES (2026,'MT',2,'3',43,5,'PINTAR NAVE')");
      st.executeUpdate("INSERT INTO OPERARIOS (CODIGO,DEPARTAMENTO,COSTEHORAF) VALUES (3,'MT',0)");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('O',3,'LUIS PEREZ')");
      // Project 5 quoted 100 screws at 0.20; its jobs used 120 at 0.15.
      st.executeUpdate("INSERT INTO PRESUPUESTOS (ANYO,SERIE,NUMERO,PROYECTO) VALUES (2026,'A',1,5)");
      st.executeUpdate("INSERT INTO PRESUPLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,UNIDADES,PRECIO) VALUES (2026,'A',1,1,'TOR10',100,0.20)");
      // The quote gives 100 × 0.20 = 20.00 and the job's use gives 120 × 0.15 = 18.00, so the
      // budget deviations test expects a deviation of -2.00.
      st.executeUpdate("INSERT INTO TRABAMAT (ANYO,DEPARTAMENTO,NUMERO,LINEA,ARTICULO,UNIDADES,PCOSTE) VALUES (2026,'MT',1,1,'TOR10',120,0.15)");
      st.executeUpdate("INSERT INTO CONTRATOS (CODIGO,CLIENTE,FINALIZADO) VALUES (9,43,FALSE)");
      // Client 43 bought 10 screws for 2.00 in March and 5 tins for 60.00 in May.
      st.executeUpdate("INSERT INTO VENALBLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,UNIDADES,PRECIO) VALUES (2026,'A',1,1,'TOR10',10,0.20)");
      // Note 1 gives 10 × 0.20 = 2.00 in March and note 2 gives 5 × 12 = 60.00 in May, 62 for the
      // year.
      st.executeUpdate("INSERT INTO VENALBLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,UNIDADES,PRECIO) VALUES (2026,'A',2,1,'PIN01',5,12)");
    }
    // Supplier 7 delivered 100 + 50 screws (the second note invoiced, at 10 % off); supplier 8, 2 tins.
    insert("INSERT INTO COMALBARANES (PROVEEDOR,FECHA,NUMERO) VALUES (7,?,'A1')", 20260203);
    // A2 is the only note with FACFECHA, which is the note kept once SITUACION is set to F.
    insert("INSERT INTO COMALBARANES (PROVEEDOR,FECHA,NUMERO,FACFECHA) VALUES (7,?,'A2',?)", 20260210, new XDate(20260228));
    insert("INSERT INTO COMALBARANES (PROVEEDOR,FECHA,NUMERO) VALUES (8,?,'B1')", 20260211);
    insert("INSERT INTO COMALBLIN (PROVEEDOR,FECHA,NUMERO,LINEA,ARTICULO,ALMACEN,UNIDADES,CAJAS,PRECIO) VALUES (7,?,'A1',1,'TOR10',1,100,1,0.10)", 20260203);
    // Fifty at 0.10 less 10 % gives 4.50, and A1's hundred at 0.10 gives 10.00, so screws total
    // 14.50 over 150 units and 2 boxes.
    insert("INSERT INTO COMALBLIN (PROVEEDOR,FECHA,NUMERO,LINEA,ARTICULO,ALMACEN,UNIDADES,CAJAS,PRECIO,DESCUENTO) VALUES (7,?,'A2',1,'TOR10',1,50,1,0.10,10)", 20260210);
    // Two tins at 11.00 give 22.00 with no boxes.
    insert("INSERT INTO COMALBLIN (PROVEEDOR,FECHA,NUMERO,LINEA,ARTICULO,ALMACEN,UNIDADES,CAJAS,PRECIO) VALUES (8,?,'B1',1,'PIN01',1,2,0,11.00)", 20260211);
    insert("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,FECHA,CLIENTE) VALUES (2026,'A',1,?,43)", 20260310);
    insert("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,FECHA,CLIENTE) VALUES (2026,'A',2,?,43)", 20260512);
    // Contract 9 has a revision every six months since January 2026.
    insert("INSERT INTO CTOSACT (CONTRATO,LINEA,FECHAINI,PERIODO,TIPO,DEPARTAMENTO,OPERARIO,DESCRIP) VALUES (9,1,?,6,'T','MT',3,'REVISION CALDERA')", 20260105);
    // Worker 3 spent 8:00-12:30 and 15:00-17:00 on the 2nd of March.
    insert("INSERT INTO OPERHORAS (OPERARIO,FECHA,HORAINI,HORAFIN) VALUES (3,?,?,?)", 20260302, new XTime(80000000), new XTime(123000000));
    // The two stretches add to 4.5 + 2 = 6.5 hours, which is the total the worker hours export
    // expects.
    insert("INSERT INTO OPERHORAS (OPERARIO,FECHA,HORAINI,HORAFIN) VALUES (3,?,?,?)", 20260302, new XTime(150000000), new XTime(170000000));
  }

  /** The rows of the report's sheet for the values. */
  private List<Row> sheetRows(ReportJob report, DataRow params) throws Exception
  {
    // Each call writes the same file name in dir, so a second call in one test replaces the first
    // sheet.
    File file= dir.resolve("informe.xlsx").toFile();
    try (XlsxFileOutput out= new XlsxFileOutput(file)) {
      // The stream writer writes a row each time nextRow advances, so the loop has to run to the
      // end for the sheet to hold every row.
      RowReader rows= report.createRunner(params).createStreamWriter(out, year, params);
      while (rows.nextRow())
        ;
    }
    // The workbook is opened only after the try block above has closed the output, so the file is
    // complete when it is read.
    try (ReadableWorkbook book= new ReadableWorkbook(file)) {
      return book.getFirstSheet().read();
    }
  }

  @Test
  void purchasesByArticleOfInvoicedNotesSumUnitsBoxesAndNetAmount() throws Exception
  {
    // A new report and its window's parameters for each test start it from the window's default
    // values.
    PurchaseArticleReport report= new PurchaseArticleReport(context(), new ManagementParams(year));
    DataRow params= report.getFrame().getParams();
    report.optionCheck.setSelected(true);
    List<Row> all= sheetRows(report, params);
    // There is one row besides the two articles, and the articles follow at indexes 1 and 2, PIN01
    // before TOR10.
    assertEquals(3, all.size());
    assertEquals("PIN01", all.get(1).getCellText(0).trim());
    // Column 4 holds the amount: 2 tins × 11.00 = 22.
    assertEquals(22, all.get(1).getCellAsNumber(4).get().intValue());
    assertEquals("TOR10", all.get(2).getCellText(0).trim());
    assertEquals(150, all.get(2).getCellAsNumber(2).get().intValue());
    assertEquals(2, all.get(2).getCellAsNumber(3).get().intValue());
    // 10.00 from A1 plus 4.50 from A2, traced from the inserts above.
    assertEquals(14.5, all.get(2).getCellAsNumber(4).get().doubleValue(), 0.001);

    // The same parameters run again, narrowed to situation F, so only the invoiced note A2 and its
    // 4.50 remain.
    params.set("SITUACION", "F");
    List<Row> invoiced= sheetRows(report, params);
    assertEquals(2, invoiced.size());
    assertEquals(4.5, invoiced.get(1).getCellAsNumber(4).get().doubleValue(), 0.001);
  }

  @Test
  void purchasesBySupplierPrintOneLinePerSupplierWithItsName() throws Exception
  {
    SupplierReport report= new SupplierReport(context(), new ManagementParams(year));
    DataRow params= report.getFrame().getParams();
    // Only TOR10 matches the starting code TOR, so supplier 7 prints with its 150 units and
    // supplier 8, which delivered only PIN01, is left out.
    params.set("ARTINI", "TOR");
    String text= pdfText(report, params);
    assertTrue(text.contains("Informe de compras por proveedor"), text);
    assertTrue(text.contains("SUMINISTROS ESTE") && text.contains("150,00"), text);
    assertFalse(text.contains("PINTURAS OESTE"), text);
  }

  @Test
  void jobListPrintsTheJobsOfTheTickedSituationsOnly() throws Exception
  {
    JobListReport report= new JobListReport(context(), new ManagementParams(year));
    DataRow params= report.getFrame().getParams();
    // Job 2 is in situation 3, so this hides it and leaves job 1 with its client's name.
    params.set("SITUACION3", Boolean.FALSE);
    String text= pdfText(report, params);
    assertTrue(text.contains("REPARAR PUERTA") && text.contains("FERRETERIA SUR"), text);
    assertFalse(text.contains("PINTAR NAVE"), text);

    // Situation 3 is already unticked, so clearing these four leaves none ticked.
    for (String s : new String[] { "0", "1", "2", "F" })
      params.set("SITUACION" + s, Boolean.FALSE);
    // queryJobs refuses the query outright with an SQLException and this message, and the test
    // checks that message text exactly.
    SQLException none= assertThrows(SQLException.class, () -> report.queryJobs(year, params));
    assertEquals("Se debe seleccionar al menos una situación.", none.getMessage());
  }

  @Test
  void workerHoursExportAddsUpEachWorkersHoursUnlessDetailed() throws Exception
  {
    WorkerHoursReport report= new WorkerHoursReport(context(), new AccountingParams(year));
    DataRow params= report.getFrame().getParams();
    params.set("FECHAINI", new XDate(20260301));
    params.set("FECHAFIN", new XDate(20260331));
    List<Row> rows= sheetRows(report, params);
    // Without DETALLAR, March gives one row besides the first, with worker 3's two stretches
    // summed in column 6.
    assertEquals(2, rows.size());
    assertEquals("LUIS PEREZ", rows.get(1).getCellText(1).trim());
    assertEquals(6.5, rows.get(1).getCellAsNumber(6).get().doubleValue(), 0.001);

    params.set("DETALLAR", Boolean.TRUE);
    // With DETALLAR, each of the two stretches gets its own row, so the count rises by one.
    assertEquals(3, sheetRows(report, params).size());
  }

  @Test
  void budgetDeviationsSetTheProjectsQuoteAgainstTheMaterialsUsed() throws Exception
  {
    BudgetDeviationReport report= new BudgetDeviationReport(context());
    DataRow params= report.getFrame().getParams();
    // Project 5 links the quote A 1 and job 1, whose materials are set against each other.
    params.set("PROYECTO", "5");
    String text= pdfText(report, params);
    assertTrue(text.contains("TORNILLO 10 MM"), text);
    // The quote's 20,00, the materials' 18,00 and their difference of -2,00, in the PDF's comma
    // decimals.
    assertTrue(text.contains("20,00") && text.contains("18,00") && text.contains("-2,00"), text);
  }

  @Test
  void partsPreviewListsTheDueRevisionsWithoutMakingThem() throws Exception
  {
    ShipmentPreviewReport report= new ShipmentPreviewReport(context(), new AccountingParams(year));
    // The report runs with null parameters, on the values it finds itself.
    String text= pdfText(report, null);
    // The revision from 5 January repeats six months later, on 5 July.
    assertTrue(text.contains("05/01/2026") && text.contains("05/07/2026") && text.contains("REVISION CALDERA"), text);
    // No part is written for the due revisions, so CTOSPARTES stays empty after the preview.
    assertEquals(List.of(), CompanyCreationTest.rows(year, "SELECT CONTRATO FROM CTOSPARTES"));
  }

  @Test
  void monthlyClientSalesPrintEachMonthsAmountAndTheYearsTotal() throws Exception
  {
    MonthlyClientSalesReport report= new MonthlyClientSalesReport(context(), new AccountingParams(year));
    DataRow params= report.getFrame().getParams();
    params.set("ANYO", 2026);
    String text= pdfText(report, params);
    assertTrue(text.contains("43 : FERRETERIA SUR"), text);
    // The month name and the two year labels have to appear in the text just as printed.
    assertTrue(text.contains("Marzo") && text.contains("2026 2025"), text);
    // March's 2, May's 60 and the year's 62, in whole units.
    assertTrue(text.contains("62 2 60"), text);
  }

  @Test
  void monthlyArticleSalesPrintTheMonthsWithAndWithoutSales() throws Exception
  {
    MonthlyArticleSalesReport report= new MonthlyArticleSalesReport(context(), new ManagementParams(year));
    DataRow params= report.getFrame().getParams();
    params.set("ANYO", 2026);
    // The job's query runs before its pages, as its runner runs it; the pages read its criteria.
    report.createQuery(year, params).run();
    String text= pdfText(report, params);
    // Each article's units in its month and none in the others; the total of all: 10 in March, 5 in May, 15 in the year.
    assertTrue(text.contains("TOR10 : TORNILLO 10 MM") && text.contains("PIN01 : ESMALTE BLANCO"), text);
    assertTrue(text.contains("Total General\n 15 0 0 0 0 0 0 0 0 Unidades: 0 10 0 5 0"), text);
  }

  @Test
  void monthlyArticleSalesExportReadsTheCriteriaOfTheJobsQuery() throws Exception
  {
    MonthlyArticleSalesReport report= new MonthlyArticleSalesReport(context(), new ManagementParams(year));
    DataRow params= report.getFrame().getParams();
    params.set("ANYO", 2026);
    // ARTICULO narrows the rows to TOR10, whose 10 units were sold in March.
    params.set("ARTICULO", "TOR10");
    report.setDestination("Excel");
    File file= dir.resolve("mensual.xlsx").toFile();
    // The run of the job, as the window starts it, with the sheet written where the test reads it.
    new JobRunner(report, params) {
      @Override
      void exportRows(Connection con) throws java.io.IOException, SQLException
      {
        try (XlsxFileOutput out= new XlsxFileOutput(file)) {
          // The loop drains the writer, as sheetRows does, before the output is closed.
          RowReader rows= createStreamWriter(out, con, params);
          while (rows.nextRow())
            ;
        }
      }
    }.saveDocument(true);
    try (ReadableWorkbook book= new ReadableWorkbook(file)) {
      List<Row> rows= book.getFirstSheet().read();
      // One row besides the first, for the only article left by the filter.
      assertEquals(2, rows.size());
      assertEquals("TOR10", rows.get(1).getCellText(0).trim());
      assertEquals(10, rows.get(1).getCellAsNumber(4).get().intValue());
    }
  }
}
