/*
 * Seeds a company year with one print format, a supplier, and an invoice whose delivery note has
 * two lines, plus its VAT record. One test builds the INF_ComFacPrn job from the menu catalog,
 * renders its sheet into pages and writes a PDF. It then searches the extracted text for the
 * supplier address, the lines, the discount, the VAT row, the total and the copy mark. The other
 * test points the purchases mail settings at a local SmtpSink and sends PRO_MAILCOMFACTURAS on the
 * invoice key, checking the recorded SMTP session. Both tests share the connection opened in setup
 * and closed after all tests.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bd4.jdbc.XDriver;
import lib.util.SmtpSink;
import lib.util.XDate;

/** The print of a purchase invoice as the purchase invoices window asks the menu for it
 * (INF_ComFacPrn: InvoicePrintForm over INF_COMFACPRN with its FORCOMFAC format) on a company year,
 * read back from the PDF: the supplier, the lines of its delivery note, the discount and the total;
 * and its mail to the supplier (PRO_MAILCOMFACTURAS). */
class PurchaseInvoicePrintTest
{
  /**
   * Opened once in setup and closed in the after-all method, so both tests work on the same seeded
   * rows.
   */
  private static Connection year;

  @TempDir
  Path dir;

  @BeforeAll
  static void companyYear() throws Exception
  {
    // As ProcedureRegistry2 registers it.
    XDriver.addProcedure("INF_COMFACPRN", ReportPurchaseInvoicesPrint.class);
    year= CompanyCreationTest.year("GESTCOMFACPRN");
    try (Statement st= year.createStatement()) {
      // Letterhead 1 gets a name and address for the print's heading.
      st.executeUpdate("UPDATE MEMBRETES SET MEMBRETN='FERRETERIA EJEMPLO',MEMBRETR='Calle Mayor 1' WHERE CODIGO=1");
      // Clearing the table leaves the format-1 row inserted next as the only format.
      st.executeUpdate("DELETE FROM FORCOMFAC");
      // These labels are the text the print test searches for later, such as "Descuento comercial"
      // and "COPIA". The date pattern dd/MM/yyyy gives the 10/03/2026 it expects.
      st.executeUpdate("INSERT INTO FORCOMFAC (CODIGO,NOMBRE,FACTURA,FECHA,PAGINA,ARTICULO,CONCEPTO,UNIDADES,PRECIO,IMPORTE,"
        + "IVAPOR,SUBTOTAL,BRUTO,DTOCOM,BASE,IVAIMP,RECPOR,RECIMP,TOTAL,XARTICULO,XUNIDADES,XPRECIO,XIVAPOR,"
        + "XDTOCOM,COPIA,FFECHA,COMADECIMAL,FONTOBSERV,PAGMARSUP,PAGMARIZQ,PAGMARINF,PAGMARDER,LOGOTIPO,MEMBRETE) VALUES (1,'FACTURA',"
        + "'Factura','Fecha','Página','Artículo','Concepto','Unidades','Precio','Importe','IVA','Subtotal',"
        + "'Bruto','Descuento comercial','Base','Cuota','R.E.','Recargo','Total factura',TRUE,TRUE,TRUE,TRUE,TRUE,'COPIA',"
        + "'dd/MM/yyyy',TRUE,'Serif-9',10,10,10,10,1,1)");
      // The postal code and the town are expected together in the print as "48001  BILBAO".
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DOMICILIO,CPOSTAL,POBLACION) "
        + "VALUES ('P',7,'SUMINISTROS NORTE SL','Calle del Puerto 4','48001','BILBAO')");
      st.executeUpdate("INSERT INTO PROVEEDORES (CODIGO,TIPO,MONEDA) VALUES (7,'P',1)");
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,MEDIDA) VALUES ('TOR10','TORNILLO 10 MM','F1','UD')");
      // VAT type 1 is replaced by a row at 21 %, with 5.2 as its equivalence surcharge.
      st.executeUpdate("DELETE FROM IVATIPOS WHERE CODIGO=1");
      st.executeUpdate("INSERT INTO IVATIPOS (CODIGO,NOMBRE,PORCENT,REQUIV) VALUES (1,'GENERAL',21,5.2)");
      // 40,00 gross less the commercial 10 % is a base of 36,00 at 21 %: 7,56 of VAT and 43,56 in all.
      st.executeUpdate("INSERT INTO COMFACTURAS (PROVEEDOR,FECHA,NUMERO,DTOCOM,BRUTO1,IDCOM1,IVAANYO,IVASERIE,IVANUMERO) "
        + "VALUES (7,'2026-03-10','F-100',10,40,4,2026,'C',1)");
      // FACFECHA and FACNUMERO tie note A-1 to invoice F-100 of 10 March.
      st.executeUpdate("INSERT INTO COMALBARANES (PROVEEDOR,FECHA,NUMERO,FACFECHA,FACNUMERO) VALUES (7,'2026-03-05','A-1','2026-03-10','F-100')");
      st.executeUpdate("INSERT INTO COMALBLIN (PROVEEDOR,FECHA,NUMERO,LINEA,ARTICULO,NOMBRE,UNIDADES,PRECIO,DESCUENTO,TIPOIVA) "
        + "VALUES (7,'2026-03-05','A-1',1,'TOR10','TORNILLO 10 MM',100,0.25,0,1)");
      st.executeUpdate("INSERT INTO COMALBLIN (PROVEEDOR,FECHA,NUMERO,LINEA,NOMBRE,UNIDADES,PRECIO,DESCUENTO,TIPOIVA) "
        + "VALUES (7,'2026-03-05','A-1',2,'MONTAJE',2,7.5,0,1)");
      // The key 2026, C, 1 matches the invoice's IVAANYO, IVASERIE and IVANUMERO. Its base of 36
      // at 21 % gives 7.56.
      st.executeUpdate("INSERT INTO IVASOP (ANYO,SERIE,NUMERO,IVABIM1,IVAPOR1,IVAIMP1) VALUES (2026,'C',1,36,21,7.56)");
    }
  }

  @Test
  void anInvoiceIsMailedToItsSupplierWithItsPdf() throws Exception
  {
    // The sink and the statement are both closed when the test ends.
    try (SmtpSink sink= new SmtpSink(); Statement st= year.createStatement()) {
      // Outgoing mail goes to the sink's port on localhost, with no security setting.
      st.executeUpdate("UPDATE PARCOMPRAS SET MAILSMTP='localhost',MAILPORT=" + sink.port()
        + ",MAILFROM='compras@example.com',MAILSECUR=NULL,MAILTRUST=FALSE WHERE CODIGO=1");
      // The supplier's address is the recipient the session must show.
      st.executeUpdate("UPDATE CONTACTOS SET EMAIL='pedidos@example.com' WHERE TIPO='P' AND CODIGO=7");
      st.executeUpdate("UPDATE FORCOMFAC SET MAILTEXT='Adjuntamos la factura.' WHERE CODIGO=1");
      // Only the invoice's key columns are given to the mail job.
      DataRow invoice= new DataRow("PROVEEDOR", "FECHA", "NUMERO");
      invoice.set("PROVEEDOR", 7);
      invoice.set("FECHA", new XDate(20260310));
      invoice.set("NUMERO", "F-100");
      // The session transcript can be null, which the next assertion checks before calling
      // contains.
      String session= InvoiceDocumentJobsTest.send(year, sink, "PRO_MAILCOMFACTURAS", invoice);
      assertTrue(session != null && session.contains("RCPT TO:<pedidos@example.com>"), session);
      assertTrue(session.contains("Factura: ") && session.contains("Adjuntamos la factura.") && session.contains(".pdf"), session);
    }
  }

  @AfterAll
  static void close() throws Exception
  {
    year.close();
    CompanyCreationTest.main.close();
  }

  @Test
  void anInvoicePrintsTheSupplierTheNoteLinesTheDiscountAndTheTotal() throws Exception
  {
    // The print form makes its options dialog.
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
    AppContext2 context= CompanyCreationTest.context(year, false);
    // The menu entry name yields a ReportJob built on the management parameters.
    ReportJob report= (ReportJob) new ReleaseMenuCatalog().create("INF_ComFacPrn", context, new ManagementParams(year));
    // FORMATO 1 selects the format row seeded above, and NUMCOPIAS 1 asks for one copy.
    DataRow params= new DataRow("PROVEEDOR", "FECHA", "NUMERO", "FORMATO", "NUMCOPIAS");
    params.set("PROVEEDOR", 7);
    params.set("FECHA", new XDate(20260310));
    params.set("NUMERO", "F-100");
    params.set("FORMATO", 1);
    params.set("NUMCOPIAS", 1);
    // The order matters here: the runner supplies the page area, the document builds a sheet in
    // it, and collectPages splits the rendered output into pages.
    JobRunner runner= report.createRunner(params);
    ReportTemplate document= report.createDocument(params);
    ReportSection2 sheet= document.createSheet(runner.getPageArea(), year, params);
    List<ReportPage[]> pages= runner.collectPages(sheet, document.render(sheet.getBounds(), year, params));
    // The PDF pages' text is joined into one string for the searches below.
    String text= String.join("", CompanyCreationTest.pdfPages(runner, pages, dir.resolve("factura.pdf").toFile()));
    assertTrue(text.contains("SUMINISTROS NORTE SL") && text.contains("48001  BILBAO"), text);
    assertTrue(text.contains("F-100") && text.contains("10/03/2026"), text);
    assertTrue(text.contains("TORNILLO 10 MM") && text.contains("25,00") && text.contains("MONTAJE") && text.contains("15,00"), text);
    // The discount of -4,00 is 10 % of the gross 40. "21 7,56 36,00" is the VAT row: rate, amount
    // and base.
    assertTrue(text.contains("-4,00 Descuento comercial  10 %:") && text.contains("21 7,56 36,00"), text);
    assertTrue(text.contains("43,56  €"), text);
    // One copy besides the original, marked as such.
    assertTrue(text.indexOf("COPIA") > text.indexOf("43,56"), text);
  }
}
