/*
 * Builds a company year holding one point-of-sale invoice and prints it the way the till windows
 * do. The setup writes the letterhead, a sales-invoice format 4, a till that ties the VAT series
 * TF to that format, the till's VAT rates for the day, a customer and a two-line ticket of type F.
 * The test then asks the catalog for the INF_TpvFactura job, renders it for ticket 11 on format 4,
 * writes the pages to a temporary PDF and searches the first page's text. The static connection is
 * opened by the @BeforeAll and closed, with the main database, by the @AfterAll.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The print of a POS invoice (a sale of type F) as the POS windows ask for it: the TpvFactura
 * report of the catalog on the till's FORVENFAC format, read back from the PDF. */
class InvoiceTicketPrintTest
{
  private static Connection year;

  @BeforeAll
  static void companyYear() throws Exception
  {
    year= CompanyCreationTest.year("GESTTPVFAC");
    try (Statement st= year.createStatement()) {
      // Format 4 below takes letterhead 1 (MEMBRETE 1), so this name is what the first assertion
      // looks for.
      st.executeUpdate("UPDATE MEMBRETES SET MEMBRETN='FERRETERIA EJEMPLO',MEMBRETR='Calle Mayor 1' WHERE CODIGO=1");
      st.executeUpdate("INSERT INTO FORVENFAC (CODIGO,NOMBRE,FACTURA,FECHA,PAGINA,CONCEPTO,UNIDADES,PRECIO,IMPORTE,IVAPOR,"
        + "BASE,IVAIMP,TOTALF,SUMA,SUMAYSIGUE,XUNIDADES,XPRECIO,FFECHA,LENGUAJE,COMADECIMAL,PAGMARSUP,PAGMARIZQ,PAGMARINF,"
        + "PAGMARDER,LOGOTIPO,MEMBRETE,OBSERV) VALUES (4,'FACTURA TPV','Factura','Fecha','Página','Concepto','Unidades',"
        + "'Precio','Importe','% IVA','Base','Cuota','Total factura','Suma','Suma y sigue',TRUE,TRUE,'dd/MM/yyyy','es',TRUE,"
        + "10,10,10,10,1,1,'Gracias por su compra')");
      st.executeUpdate("INSERT INTO IVASREP (CODIGO,NOMBRE) VALUES ('TF','FACTURAS TPV')");
      // Till 2 of store 1 carries series TF and format 4, and the ticket inserted below belongs to
      // it (ALMACEN 1, CAJA 2), which is where the expected number "2026 - TF . 7" gets its
      // series.
      st.executeUpdate("INSERT INTO CAJASPV (ALMACEN,NUMERO,NOMBRE,IVASFAC,FORVENFAC) VALUES (1,2,'CAJA 2','TF',4)");
      // The rates are dated like the ticket, and a line's TIPOIVA picks one of them: 1 gives 21 %
      // and 2 gives 10 %.
      st.executeUpdate("INSERT INTO CAJASPVH (ALMACEN,NUMERO,FECHA,IVAPOR1,IVAPOR2,IVAPOR3,IVAPOR4,IVAPOR5) VALUES (1,2,'2026-03-05',21,10,4,0,0)");
      st.executeUpdate("INSERT INTO CLIENTES (TIPO,CODIGO,NCOPIASF) VALUES ('C',5,0)");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DOMICILIO,CPOSTAL,POBLACION) VALUES ('C',5,'TALLERES NORTE SL',"
        + "'Calle Sur 3','28001','MADRID')");
      st.executeUpdate("INSERT INTO TICKETS (CODIGO,ANYO,ALMACEN,CAJA,TIPO,NUMERO,FECHA,HORA,CLIENTE,TOTAL) "
        + "VALUES (11,2026,1,2,'F',7,'2026-03-05','10:30:00',5,16.94)");
      // 2 units at 6.05 make the 12,10 that the lines assertion expects.
      st.executeUpdate("INSERT INTO TICKETSLIN (TICKET,LINEA,CLIENTE,NOMBRE,UNIDADES,PRECIO,TIPOIVA)"
        + " VALUES (11,1,5,'TORNILLO',2,6.05,1)");
      st.executeUpdate("INSERT INTO TICKETSLIN (TICKET,LINEA,CLIENTE,NOMBRE,UNIDADES,PRECIO,TIPOIVA)"
        + " VALUES (11,2,5,'ARANDELA',1,3.00,2)");
    }
  }

  @AfterAll
  static void close() throws Exception
  {
    year.close();
    CompanyCreationTest.main.close();
  }

  @Test
  void invoicePrintsItsNumberTheCustomerTheLinesAndTheVatTotals() throws Exception
  {
    ReportJob job= (ReportJob) new ReleaseMenuCatalog().create("INF_TpvFactura", CompanyCreationTest.context(year, false),
      new ManagementParams(year));
    // VALORAR is declared but left unset.
    DataRow params= new DataRow("CODIGO", "FORMATO", "VALORAR");
    params.set("CODIGO", 11);
    params.set("FORMATO", 4);
    ReportTemplate document= job.createDocument(params);
    JobRunner runner= new JobRunner(job, params, document.getPageSize(), document.getPageMargins());
    // No sheet is passed as first argument, so only the rendered document's pages are collected.
    List<ReportPage[]> pages= runner.collectPages(null, document.render(runner.getPageArea(), year, params));
    File file= File.createTempFile("tpvfactura", ".pdf");
    // Only the first page is searched, and each assertion shows the whole extracted text when it
    // fails.
    String text= CompanyCreationTest.pdfPages(runner, pages, file).get(0);
    // The file is deleted before the assertions, so a failed check does not leave it behind.
    file.delete();
    assertTrue(text.contains("FERRETERIA EJEMPLO") && text.contains("2026 - TF . 7") && text.contains("05/03/2026"), text);
    assertTrue(text.contains("TALLERES NORTE SL") && text.contains("28001  MADRID") && text.contains("Cód: 5"), text);
    assertTrue(text.contains("TORNILLO") && text.contains("12,10") && text.contains("ARANDELA"), text);
    // 12,10 at 21 % gives 2,54 of VAT and 3,00 at 10 % gives 0,30: 17,94 in all.
    assertTrue(text.contains("2,54") && text.contains("0,30") && text.contains("17,94"), text);
  }
}
