/*
 * Prints the automatic-invoicing preview for a company year seeded with two customers and four
 * delivery notes, then reads the first page of the PDF back as text. The shared year connection is
 * filled once before the test and closed, with the main connection, after it. The test builds the
 * report job from the menu catalog, runs it through JobRunner with an end date of 2026-03-31, and
 * checks which notes appear and their sum.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lib.util.XDate;

/** The preview of the automatic invoicing (VenFacturasAuto, as AutoInvoiceFrame prints it): what
 * VENFACTURAS_AUTO would invoice up to the date, by the customer it is invoiced to. */
class InvoicePreviewTest
{
  private static Connection year;

  @BeforeAll
  static void companyYear() throws Exception
  {
    year= CompanyCreationTest.year("GESTFACPREV");
    try (Statement st= year.createStatement()) {
      st.executeUpdate("INSERT INTO CLIENTES (TIPO,CODIGO) VALUES ('C',5)");
      st.executeUpdate("INSERT INTO CLIENTES (TIPO,CODIGO,CFACTURAR) VALUES ('C',6,5)");
      st.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,TOTALBARAN,NOFACTURAR) VALUES (2026,'A',1,5,'2026-03-02',100.00,FALSE)");
      st.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,TOTALBARAN,NOFACTURAR) VALUES (2026,'A',2,6,'2026-03-03',20.50,FALSE)");
      // Notes 3 and 4 each fail one condition only: 3 falls before the end date but is flagged not
      // to invoice, while 4 is unflagged but dated 2026-04-01.
      st.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,TOTALBARAN,NOFACTURAR) VALUES (2026,'A',3,5,'2026-03-04',7.00,TRUE)");
      st.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,TOTALBARAN,NOFACTURAR) VALUES (2026,'A',4,5,'2026-04-01',9.00,FALSE)");
    }
  }

  @AfterAll
  static void close() throws Exception
  {
    year.close();
    CompanyCreationTest.main.close();
  }

  @Test
  void previewListsTheNotesToInvoiceByTheCustomerInvoiced() throws Exception
  {
    ReportJob job= (ReportJob) new ReleaseMenuCatalog().create("INF_VenFacturasAuto", CompanyCreationTest.context(year, false),
      new AccountingParams(year));
    DataRow params= new DataRow("CLIENTE", "FECHAFIN", "FIRMADOS", "REPRESENTANTE", "ALBARANES", "SERIE", "RUTA", "TRABAJOS",
      "DEPARTAMENTO");
    params.set("FECHAFIN", new XDate(20260331));
    params.set("ALBARANES", Boolean.TRUE);
    params.set("TRABAJOS", Boolean.FALSE);
    JobRunner runner= new JobRunner(job, params);
    // The printable is built for the runner's page area with the same params the runner was given,
    // so the job and the runner see one set of values.
    List<ReportPage[]> pages= runner.collectPages(null, job.createPrintable(runner.getPageArea(), year, params));
    File file= File.createTempFile("previo", ".pdf");
    // Only the first page's text is checked, so every asserted string must land on page one.
    String text= CompanyCreationTest.pdfPages(runner, pages, file).get(0);
    file.delete();
    // Customer 6 is invoiced to customer 5: both notes go to 5's invoice, 120,50 in all.
    assertTrue(text.contains("Albarán 2026-A.1") && text.contains("Albarán 2026-A.2") && text.contains("120,50"), text);
    // Neither a note marked not to invoice nor one after the date.
    assertFalse(text.contains("2026-A.3") || text.contains("2026-A.4"), text);
  }
}
