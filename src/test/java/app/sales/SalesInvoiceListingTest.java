/*
 * Registers InvoiceListQuery under the procedure name INF_VENFACTURAS, creates a company year, and
 * seeds two clients with one invoice each. It then runs SalesInvoiceReport ordered by client and
 * checks the PDF text for each client's subtotal and the grand total. The static connection is
 * opened once before the test and closed after it.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bd4.jdbc.XDriver;

/** The sales invoice listing (INF_VENFACLISTADO: SalesInvoiceReport over INF_VENFACTURAS) run on
 * the values of its window, read back from the PDF. */
class SalesInvoiceListingTest
{
  /**
   * Opened in companyYear, used by the test, and closed in close.
   */
  private static Connection year;

  @BeforeAll
  static void companyYear() throws Exception
  {
    // Maps the procedure name to InvoiceListQuery through the driver before any report can call
    // it.
    XDriver.addProcedure("INF_VENFACTURAS", InvoiceListQuery.class);
    year= CompanyCreationTest.year("GESTFACLIST");
    try (Statement st= year.createStatement()) {
      // Names payment method 1, which each IVAREP row below points to through FORMAPAGO.
      st.executeUpdate("UPDATE FORMASPAGO SET NOMBRE='CONTADO' WHERE CODIGO=1");
      // Each client needs a CONTACTOS row and a CLIENTES row with the same code and type 'C'.
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',7,'OBRAS DEL NORTE SL')");
      st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA) VALUES (7,'C',1)");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',8,'TALLERES SUR SA')");
      st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA) VALUES (8,'C',1)");
      // Each array holds number, client, date, first VAT base and first VAT amount: 40 at 21 %
      // gives 8.4, and 100 gives 21.
      for (Object[] invoice : new Object[][] { { 20, 7, "2026-03-31", 40, "8.4" }, { 21, 8, "2026-04-02", 100, "21" } }) {
        st.executeUpdate("INSERT INTO VENFACTURAS (ANYO,SERIE,NUMERO,CLIENTE,FECHA) VALUES (2026,'V'," + invoice[0] + ","
          + invoice[1] + ",'" + invoice[2] + "')");
        // Only the first of the five VAT slots is filled; the rest are zero, with CAMBIO 1.
        st.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,FORMAPAGO,IVABIM1,IVAPOR1,IVAIMP1,RECBIM1,RECPOR1,RECIMP1,IVABIM2,"
          + "IVAPOR2,IVAIMP2,RECBIM2,RECPOR2,RECIMP2,IVABIM3,IVAPOR3,IVAIMP3,RECBIM3,RECPOR3,RECIMP3,IVABIM4,IVAPOR4,IVAIMP4,"
          + "RECBIM4,RECPOR4,RECIMP4,IVABIM5,IVAPOR5,IVAIMP5,RECBIM5,RECPOR5,RECIMP5,BASEEX,GASTOSF,CAMBIO) VALUES (2026,'V',"
          + invoice[0] + ",1," + invoice[3] + ",21," + invoice[4] + ",0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1)");
      }
    }
  }

  @AfterAll
  static void close() throws Exception
  {
    year.close();
    CompanyCreationTest.main.close();
  }

  @Test
  void listingByClientPrintsEachInvoiceWithTheClientSubtotalsAndTheGrandTotal() throws Exception
  {
    SalesInvoiceReport report= new SalesInvoiceReport(CompanyCreationTest.context(year, true), new AccountingParams(year));
    DataRow params= report.getFrame().getParams();
    // Sorting by client first groups each client's invoices, which is what produces the per-client
    // subtotal lines.
    params.set("ORDEN", "CLIENTE,ANYO,SERIE,NUMERO");
    params.set("DESGLOSAR", Boolean.FALSE);
    params.set("RECTIFM", Boolean.FALSE);
    params.set("SELECCION", Boolean.FALSE);
    File file= File.createTempFile("facturas", ".pdf");
    List<String> pages= CompanyCreationTest.pdfPages(report, params, year, file);
    assertEquals(1, pages.size());
    String text= pages.get(0);
    // The temporary file is deleted once its text is read, before any assertion can fail.
    file.delete();
    assertTrue(text.contains("OBRAS DEL NORTE SL") && text.contains("TALLERES SUR SA"), text);
    // 40,00 + 8,40 and 100,00 + 21,00: each client's subtotal, then 140,00 + 29,40 = 169,40 in all.
    assertTrue(text.contains("48,40 Total cliente:8,4040,00") && text.contains("121,00 Total cliente:21,00100,00"), text);
    // The extracted line runs together the total, the label, the VAT and the base.
    assertTrue(text.contains("169,40 Total general:29,40140,00"), text);
    // No invoice was cancelled, so no cancellation marker is printed.
    assertFalse(text.contains("Registro anulado"), text);
  }
}
