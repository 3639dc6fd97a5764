/*
 * Prints purchase offers and mails offers and orders to their supplier on one company year, whose
 * format, supplier, articles and offer 5 are set up in companyYear. The valued print builds the
 * offer's pages by hand through a runner, a document and a sheet, writes them to a PDF and checks
 * the text. The mail tests point the purchases' mail settings at a local SmtpSink and check the
 * recorded session for the recipient, subject text, body and attached PDF. Two tests need a
 * display, start the desktop program and act on its offers window on the event thread. close ends
 * the year and the main connection after all tests.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lib.util.SmtpSink;
import lib.util.XDate;

/** The print of a purchase offer as its window starts it (PurchaseOfferFrame with the format, the
 * copies and the valuation given) on a company year, read back from the PDF: the supplier block,
 * the lines with their amounts, the commercial discount and the total after it; and its mail to the
 * supplier (PRO_MAILCOMOFERTAS). */
class PurchaseOfferPrintTest
{
  /**
   * One year for all the tests, opened in companyYear and closed in close.
   */
  private static Connection year;

  /**
   * JUnit gives each test its own temporary directory for the PDF.
   */
  @TempDir
  Path dir;

  @BeforeAll
  static void companyYear() throws Exception
  {
    year= CompanyCreationTest.year("GESTOFERTA");
    try (Statement st= year.createStatement()) {

      // Sets the letterhead that format 1 prints.
      st.executeUpdate("UPDATE MEMBRETES SET MEMBRETN='FERRETERIA EJEMPLO',MEMBRETR='Calle Mayor 1' WHERE CODIGO=1");
      // Any stored offer format is removed so that format 1 is exactly the row inserted next.
      st.executeUpdate("DELETE FROM FORCOMOFER");
      st.executeUpdate("INSERT INTO FORCOMOFER (CODIGO,NOMBRE,PROVEEDOR,OFERTA,FECHA,PAGINA,LINEA,SUREFERENCIA,CONCEPTO,ARTICULO,"
        + "CAJAS,UNIDADES,MEDIDA,PRECIO,DESCUENTO,IMPORTE,IVAPOR,SUMAYSIGUE,TOTAL,TOTOFERTA,CONTACTO,REFERENCIA,TPORTES,"
        + "FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,FIRMA,LOGOFIRMA,XARTICULO,XUNIDADES,XPRECIO,XIMPORTE,XREFERENCIA,XFORMAPAGO,"
        + "XDTOCOM,XTITULO,PAUTADO,AHORRAR,COPIA,FFECHA,COMADECIMAL,FONTOBSERV,PAGMARSUP,PAGMARIZQ,PAGMARINF,PAGMARDER,"
        + "DUPLEX,LOGOTIPO,MEMBRETE) VALUES (1,'OFERTA','Proveedor','Oferta','Fecha','Página','Línea','Su ref.','Concepto',"
        + "'Artículo','Cajas','Unidades','Medida','Precio','Dto.','Importe','IVA','Suma y sigue','Total','Total oferta',"
        + "'Contacto','Referencia','Portes','Forma de pago','Descuento comercial','Descuento especial','Pronto pago','Firma',"
        + "1,TRUE,TRUE,TRUE,TRUE,TRUE,TRUE,TRUE,FALSE,FALSE,FALSE,'COPIA','dd/MM/yyyy',TRUE,'Serif-9',10,10,10,10,"
        + "FALSE,1,1)");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,NOMBREC,DOMICILIO,CPOSTAL,POBLACION,CONTACTO) "
        + "VALUES ('P',7,'SUMINISTROS NORTE SL','SUMINISTROS NORTE','Calle del Puerto 4','48001','BILBAO','ANA')");
      // The supplier has IVA FALSE.
      st.executeUpdate("INSERT INTO PROVEEDORES (CODIGO,TIPO,MONEDA,IVA) VALUES (7,'P',1,FALSE)");
      st.executeUpdate("INSERT INTO FORMASPAGO (CODIGO,NOMBRE) VALUES (9,'CONTADO')");
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,MEDIDA) VALUES ('TOR10','TORNILLO 10 MM','F1','UD')");
      // TUE10 has a DESCRIP that the print shows instead of its NOMBRE.
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,MEDIDA,DESCRIP) VALUES ('TUE10','TUERCA','F1','UD','TUERCA 10 MM INOX')");
      st.executeUpdate("INSERT INTO COMOFERLIN (ANYO,NUMERO,LINEA,ARTICULO,UNIDADES,PRECIO,DESCUENTO,TIPOIVA) "
        + "VALUES (2026,5,1,'TOR10',100,0.25,0,1)");
      st.executeUpdate("INSERT INTO COMOFERLIN (ANYO,NUMERO,LINEA,ARTICULO,UNIDADES,PRECIO,DESCUENTO,TIPOIVA) "
        + "VALUES (2026,5,2,'TUE10',1,15,0,1)");
    }
    // Offer 5 carries a commercial discount of 10 and the payment form 9; the date is bound to the
    // placeholder.
    CompanyCreationTest.insert(year, "INSERT INTO COMOFERTAS (ANYO,NUMERO,FECHA,REFERENCIA,DTOCOM,DTOESP,"
      + "DTOPPAG,PROVEEDOR,TPORTES,FORMAPAGO) VALUES (2026,5,?,'OBRA 12',10,0,0,7,1,9)", 20260310);
  }

  @Test
  void anOfferIsMailedToItsSupplierWithItsPdf() throws Exception
  {
    // The test is skipped, not failed, where there is no display.
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
    try (SmtpSink sink= new SmtpSink(); Statement st= year.createStatement()) {
      // Mail goes to the sink on localhost at its port, with no security setting, so the session
      // can be read back.
      st.executeUpdate("UPDATE PARCOMPRAS SET MAILSMTP='localhost',MAILPORT=" + sink.port()
        + ",MAILFROM='compras@example.com',MAILSECUR=NULL,MAILTRUST=FALSE WHERE CODIGO=1");
      st.executeUpdate("UPDATE CONTACTOS SET EMAIL='ofertas@example.com' WHERE TIPO='P' AND CODIGO=7");
      st.executeUpdate("UPDATE FORCOMOFER SET MAILTEXT='Le pedimos precio.' WHERE CODIGO=1");
      // The offers' mail (PRO_MAILCOMOFERTAS) from the Menú of the offers window of the program started, on the offer shown.
      EmpresaMenu program= DesktopStartTest.started("GESTOFERTA");
      try {
        PurchaseOfferWindow window= DesktopStartTest.open(program, "FRM_COMOFERTAS", PurchaseOfferWindow.class);
        // The offer is loaded on the event thread, as the window requires for its panels.
        DesktopStartTest.onEdt(() -> window.offerPanel.load(2026, 5));
        // sendFromMenu picks the menu entry by its label and returns the session text the sink
        // recorded, or null.
        String session= InvoiceDocumentJobsTest.sendFromMenu(sink, window.offerPanel, "Enviar la oferta por e-mail");
        assertTrue(session != null && session.contains("RCPT TO:<ofertas@example.com>"), session);
        // The subject text joins year and number with a dash.
        assertTrue(session.contains("Oferta: 2026-5") && session.contains("Le pedimos precio.") && session.contains(".pdf"), session);
      } finally {
        DesktopStartTest.close(program);
      }
    }
  }

  @Test
  void anOrderIsMailedToItsSupplierWithItsPdf() throws Exception
  {
    // This test mails without a window, so it needs no display.
    try (SmtpSink sink= new SmtpSink(); Statement st= year.createStatement()) {
      st.executeUpdate("UPDATE PARCOMPRAS SET MAILSMTP='localhost',MAILPORT=" + sink.port()
        + ",MAILFROM='compras@example.com',MAILSECUR=NULL,MAILTRUST=FALSE WHERE CODIGO=1");
      st.executeUpdate("UPDATE CONTACTOS SET EMAIL='pedidos@example.com' WHERE TIPO='P' AND CODIGO=7");
      // Any stored order format is removed so that format 1 is exactly the row inserted next.
      st.executeUpdate("DELETE FROM FORCOMPED");
      st.executeUpdate("INSERT INTO FORCOMPED (CODIGO,NOMBRE,PROVEEDOR,PEDIDO,FECHAP,FECHAS,PAGINA,LINEA,SUREFERENCIA,CONCEPTO,"
        + "ARTICULO,CAJAS,UNIDADES,MEDIDA,PRECIO,DESCUENTO,IMPORTE,IVAPOR,SUMAYSIGUE,TOTAL,TOTPEDIDO,DIRENVIO,CONTACTO,REFERENCIA,"
        + "TPORTES,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,FIRMA,TITULO,XARTICULO,XUNIDADES,XPRECIO,XIMPORTE,COPIA,FFECHAP,FFECHAS,"
        + "FONTOBSERV,PAGMARSUP,PAGMARIZQ,PAGMARINF,PAGMARDER,LOGOFIRMA,LOGOTIPO,MEMBRETE,MAILTEXT) VALUES (1,'PEDIDO',"
        + "'Proveedor','Pedido','Fecha','Servicio','Página','Línea','Su ref.','Concepto','Artículo','Cajas','Unidades','Medida',"
        + "'Precio','Dto.','Importe','IVA','Suma y sigue','Total','Total pedido','Enviar a','Contacto','Referencia','Portes','Forma de pago',"
        + "'Descuento comercial','Descuento especial','Pronto pago','Firma','Pedido',TRUE,TRUE,TRUE,TRUE,'COPIA','dd/MM/yyyy',"
        + "'dd/MM/yyyy','Serif-9',10,10,10,10,1,1,1,'Les enviamos el pedido.')");
      CompanyCreationTest.insert(year, "INSERT INTO COMPEDIDOS (ANYO,SERIE,NUMERO,FPEDIDO,PROVEEDOR,ENOMBREF,TPORTES,"
        + "FORMAPAGO) VALUES (2026,'P',3,?,7,'SUMINISTROS NORTE SL',1,9)", 20260312);
      st.executeUpdate("INSERT INTO COMPEDLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,NOMBRE,UNIDADES,PRECIO,DESCUENTO,TIPOIVA) "
        + "VALUES (2026,'P',3,1,'TOR10','TORNILLO 10 MM',100,0.25,0,1)");
      // The order's key, by which PRO_MAILCOMPEDIDOS finds the order.
      DataRow order= new DataRow("ANYO", "SERIE", "NUMERO");
      order.set("ANYO", 2026);
      order.set("SERIE", "P");
      order.set("NUMERO", 3);
      // The orders' mail (PRO_MAILCOMPEDIDOS) on the order, with its format 1 (FORCOMPED).
      String session= InvoiceDocumentJobsTest.send(year, sink, "PRO_MAILCOMPEDIDOS", order);
      assertTrue(session != null && session.contains("RCPT TO:<pedidos@example.com>"), session);
      // The order appears as year-series.number, and the body comes from the format's MAILTEXT.
      assertTrue(session.contains("Pedido: 2026-P.3") && session.contains("Les enviamos el pedido.") && session.contains(".pdf"), session);
    }
  }

  @Test
  void anOfferTypedInItsWindowPrintsFromItsPrintDialog() throws Exception
  {
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
    EmpresaMenu program= DesktopStartTest.started("GESTOFERTA");
    try {
      PurchaseOfferWindow window= DesktopStartTest.open(program, "FRM_COMOFERTAS", PurchaseOfferWindow.class);
      // Every change goes through the event thread, and the lambda's result is returned to the
      // test.
      DesktopStartTest.onEdt(() -> {
        window.offerPanel.newRecord();
        window.offerPanel.getRow().set("ANYO", 2026);
        window.offerPanel.getRow().set("NUMERO", 6);
        window.offerPanel.getRow().set("PROVEEDOR", 7);
        window.offerPanel.getRow().set("FECHA", new XDate(20260312));
        // The header is saved before the line, so the line has an offer to belong to.
        window.offerPanel.save();
        window.offerTab.newRecord();
        window.offerTab.getRow().set("ARTICULO", "TOR10");
        window.offerTab.getRow().set("NOMBRE", "TORNILLO 10 MM");
        window.offerTab.getRow().set("UNIDADES", new BigDecimal("10"));
        window.offerTab.getRow().set("PRECIO", new BigDecimal("3"));
        window.offerTab.getRow().set("DESCUENTO", BigDecimal.ZERO);
        window.offerTab.save();
        // Found again in the window: the line's total that the header shows is its stored one.
        return window.offerPanel.load(2026, 6);
      });
      // Imprimir: the offer goes to its print dialog, whose format 1 prints it.
      EventQueue.invokeLater(window::print);
      String text= CompanyCreationTest.printedPdf();
      assertTrue(text.contains("SUMINISTROS NORTE SL") && text.contains("2026.6") && text.contains("TORNILLO 10 MM"), text);
    } finally {
      // The program is closed even when an assertion fails, so the later tests start without it.
      DesktopStartTest.close(program);
    }
  }

  @AfterAll
  static void close() throws Exception
  {
    year.close();
    CompanyCreationTest.main.close();
  }

  private static AppContext2 context()
  {
    // The context passes false here, where the menu-built windows pass true.
    return CompanyCreationTest.context(year, false);
  }

  @Test
  void valuedOfferPrintsTheSupplierTheLinesAndTheTotalAfterTheDiscount() throws Exception
  {
    // The print frame is built without showing a window; createRunner, createDocument and the
    // sheet below follow the steps a print run takes.
    PurchaseOfferFrame frame= new PurchaseOfferFrame(context(), new ManagementParams(year), false);
    DataRow params= new DataRow("ANYO", "NUMERO", "FORMATO", "NUMCOPIAS", "VALORAR");
    params.set("ANYO", 2026);
    params.set("NUMERO", 5);
    params.set("FORMATO", 1);
    params.set("NUMCOPIAS", 1);
    // VALORAR prints the amounts, which the total and discount checks below rely on.
    params.set("VALORAR", Boolean.TRUE);
    JobRunner runner= frame.createRunner(params);
    ReportTemplate document= frame.createDocument(params);
    // The sheet is laid out on the runner's page area, and the document renders within the sheet's
    // bounds.
    ReportSection2 sheet= document.createSheet(runner.getPageArea(), year, params);
    List<ReportPage[]> pages= runner.collectPages(sheet, document.render(sheet.getBounds(), year, params));
    String text= String.join("", CompanyCreationTest.pdfPages(runner, pages, dir.resolve("oferta.pdf").toFile()));
    assertTrue(text.contains("SUMINISTROS NORTE SL") && text.contains("48001  BILBAO"), text);
    // The offer number prints as year.number, the date in the format's dd/MM/yyyy, and the page as
    // 1 of 1.
    assertTrue(text.contains("2026.5") && text.contains("10/03/2026") && text.contains("1  /  1"), text);
    // The article's description in place of its name.
    assertTrue(text.contains("TORNILLO 10 MM") && text.contains("TUERCA 10 MM INOX"), text);
    // 100 x 0,25 + 15 = 40,00; the commercial discount of 10 % takes 4,00 and leaves 36,00.
    assertTrue(text.contains("40,00 Total:") && text.contains("-4,00 Descuento comercial  10 %:")
      && text.contains("36,00  €"), text);
    // One copy besides the original, marked as such.
    assertTrue(text.indexOf("COPIA") > text.indexOf("36,00"), text);
  }
}
