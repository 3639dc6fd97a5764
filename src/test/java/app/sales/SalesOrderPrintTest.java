/*
 * Seeds a company year with a letterhead, a single FORVENPED format, a VAT series, an order series
 * using both, a client, a representative, a project, a payment method and an article. It also
 * inserts order 2026-A.5 with one line. The first test points the representative's mail settings
 * at a local SmtpSink, sends the order through PRO_MAILVENPEDIDOS, and checks the SMTP session and
 * the attached PDF's text. The second test types a new order in the started program's window and
 * mails it from its menu. pdfText pulls the base64 attachment out of the raw session and extracts
 * its text page by page.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import lib.util.SmtpSink;

/** The print of a sales order (SalesOrderCardsReport with its FORVENPED format) as its mail to the client
 * sends it (PRO_MAILVENPEDIDOS, the order window's "Enviar el pedido por e-mail"), read back from the
 * mailed PDF: the client, the order's number, a line and the discounted total with its VAT. An order typed in its window
 * for a client without an order format of its own is mailed from the window's Menú with format 1. */
class SalesOrderPrintTest
{
  /**
   * Shared by setup, both tests and close.
   */
  private static Connection year;

  /**
   * JUnit gives each test its own temporary directory, which is why pdfText is an instance method.
   */
  @TempDir
  Path dir;

  @BeforeAll
  static void companyYear() throws Exception
  {
    year= CompanyCreationTest.year("GESTVENPED");
    try (Statement st= year.createStatement()) {
      st.executeUpdate("UPDATE MEMBRETES SET MEMBRETN='FERRETERIA EJEMPLO',MEMBRETR='Calle Mayor 1' WHERE CODIGO=1");
      // Emptying the table leaves format 1 as the only order format.
      st.executeUpdate("DELETE FROM FORVENPED");
      // FFECHAP 'dd/MM/yyyy' matches the "10/03/2026" the first test looks for, and MAILTEXT is
      // the body text it checks.
      st.executeUpdate("INSERT INTO FORVENPED (CODIGO,NOMBRE,PEDIDO,FECHAP,PAGINA,ARTICULO,CONCEPTO,UNIDADES,PRECIO,IMPORTE,"
        + "SUMAYSIGUE,TOTAL,TOTPEDIDO,IVAINCL,DTOCOM,XARTICULO,XUNIDADES,XPRECIO,XIMPORTE,XDTOCOM,COPIA,FFECHAP,COMADECIMAL,"
        + "FONTOBSERV,PAGMARSUP,PAGMARIZQ,PAGMARINF,PAGMARDER,LOGOTIPO,MEMBRETE,MAILTEXT) VALUES (1,'PEDIDO','Pedido','Fecha',"
        + "'Página','Artículo','Concepto','Unidades','Precio','Importe','Suma y sigue','Suma','Total pedido',TRUE,"
        + "'Descuento comercial',TRUE,TRUE,TRUE,TRUE,TRUE,'COPIA','dd/MM/yyyy',TRUE,'Serif-9',10,10,10,10,1,1,"
        + "'Le enviamos su pedido.')");
      // The first rate, 21, is the one the line's VAT type 1 gives in the worked total.
      st.executeUpdate("INSERT INTO IVASREP (CODIGO,NOMBRE,IVAPOR1,IVAPOR2,IVAPOR3) VALUES ('Z9','GENERAL',21,10,4)");
      // Series A uses format 1 and VAT series Z9.
      st.executeUpdate("INSERT INTO VENPEDSER (CODIGO,NOMBRE,FORMATO,IVASERIE) VALUES ('A','PEDIDOS A',1,'Z9')");
      // The client's postal code and town are printed as "48001  BILBAO", and its e-mail is the
      // recipient.
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,NOMBREC,DOMICILIO,CPOSTAL,POBLACION,EMAIL) "
        + "VALUES ('C',7,'OBRAS DEL NORTE SL','OBRAS DEL NORTE','Calle del Puerto 4','48001','BILBAO','obras@example.com')");
      // The representative's e-mail becomes the sender of the message.
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,EMAIL) VALUES ('R',3,'LUIS GARCIA','luis@example.com')");
      st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA,IVA,REQUIV) VALUES (7,'C',1,TRUE,FALSE)");
      st.executeUpdate("INSERT INTO REPRESENTANTES (CODIGO,TIPO) VALUES (3,'R')");
      st.executeUpdate("INSERT INTO PROYECTOS (CODIGO,NOMBRE) VALUES (1,'NAVE 2')");
      st.executeUpdate("INSERT INTO FORMASPAGO (CODIGO,NOMBRE) VALUES (9,'CONTADO')");
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,MEDIDA) VALUES ('TOR10','TORNILLO 10 MM','F1','UD')");
      // The single line is 100 units at 0.25 with no line discount.
      st.executeUpdate("INSERT INTO VENPEDLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,NOMBRE,UNIDADES,UNISERVIDO,UNIANULADO,PRECIO,"
        + "DESCUENTO,TIPOIVA,INVISIBLE) VALUES (2026,'A',5,1,'TOR10','TORNILLO 10 MM',100,0,0,0.25,0,1,FALSE)");
    }
    // The header carries a commercial discount of 10, representative 3, payment method 9 and the
    // date 20260310 as a parameter.
    CompanyCreationTest.insert(year, "INSERT INTO VENPEDIDOS (ANYO,SERIE,NUMERO,FPEDIDO,CLIENTE,REFERENCIA,DTOCOM,DTOESP,"
      + "DTOPPAG,PORTES,EMBALAJES,REPRESENTANTE,FORMAPAGO,TPORTES,PROYECTO,ENOMBREF,EDOMICILIO,ECPOSTAL,EPOBLACION) "
      + "VALUES (2026,'A',5,?,7,'OBRA 12',10,0,0,0,0,3,9,1,1,'OBRAS DEL NORTE SL','Calle del Puerto 4','48001','BILBAO')",
      20260310);
  }

  @AfterAll
  static void close() throws Exception
  {
    year.close();
    CompanyCreationTest.main.close();
  }

  @Test
  void anOrderIsMailedToItsClientWithItsPrint() throws Exception
  {
    String session;
    // The sink and the statement close once the session text has been captured.
    try (SmtpSink sink= new SmtpSink(); Statement st= year.createStatement()) {
      // The mail goes out through representative 3's server settings, aimed at the sink's port.
      st.executeUpdate("UPDATE REPRESENTANTES SET MAILSMTP='localhost',MAILPORT=" + sink.port()
        + ",MAILSECUR=NULL,MAILTRUST=FALSE WHERE CODIGO=3");
      DataRow order= new DataRow("ANYO", "SERIE", "NUMERO");
      order.set("ANYO", 2026);
      order.set("SERIE", "A");
      order.set("NUMERO", 5);
      // Returns the text of the SMTP session the sink received.
      session= InvoiceDocumentJobsTest.send(year, sink, "PRO_MAILVENPEDIDOS", order);
    }
    // The sender comes from the representative and the recipient from the client.
    assertTrue(session != null && session.contains("MAIL FROM:<luis@example.com>") && session.contains("RCPT TO:<obras@example.com>"), session);
    assertTrue(session.contains("Pedido: 2026-A.5") && session.contains("Le enviamos su pedido."), session);
    String text= pdfText(session);
    assertTrue(text.contains("OBRAS DEL NORTE SL") && text.contains("48001  BILBAO") && text.contains("2026-A.5")
      && text.contains("10/03/2026"), text);
    assertTrue(text.contains("TORNILLO 10 MM") && text.contains("25,00"), text);
    // 100 x 0,25 = 25,00; the commercial 10 % leaves 22,50, and 21 % VAT on it makes 27,23.
    assertTrue(text.contains("-2,50") && text.contains("27,23  €"), text);
  }

  @Test
  void anOrderTypedInItsWindowIsMailedFromItsMenu() throws Exception
  {
    // The test is skipped when no display is available.
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
    try (SmtpSink sink= new SmtpSink(); Statement st= year.createStatement()) {
      st.executeUpdate("UPDATE REPRESENTANTES SET MAILSMTP='localhost',MAILPORT=" + sink.port()
        + ",MAILSECUR=NULL,MAILTRUST=FALSE WHERE CODIGO=3");
      // An order of customer 7, which has no order format of its own, typed in the window of the program started.
      EmpresaMenu program= DesktopStartTest.started("GESTVENPED");
      try {
        SalesOrderHeader header= DesktopStartTest.open(program, "FRM_VENPEDIDOS", OrderContext.class).orderForm;
        // Runs on the event thread and returns the number that save assigned.
        Object number= DesktopStartTest.onEdt(() -> {
          header.newRecord();
          header.series.setObject("A");
          DesktopStartTest.type(header.department, 7);
          // Its representative's account sends the mail.
          header.getRow().set("REPRESENTANTE", 3);
          header.save();
          return header.number.getObject();
        });
        String session= InvoiceDocumentJobsTest.sendFromMenu(sink, header, "Enviar el pedido por e-mail");
        // The subject carries the number assigned on save.
        assertTrue(session != null && session.contains("RCPT TO:<obras@example.com>") && session.contains("Subject: Pedido: 2026-A." + number), session);
        assertTrue(pdfText(session).contains("2026-A." + number), session);
      } finally {
        // The program is closed even when an assertion fails.
        DesktopStartTest.close(program);
      }
    }
  }

  /** The text of the PDF attached to the mailed message. */
  private String pdfText(String session) throws Exception
  {
    String[] lines= session.split("\n");
    int at= 0;
    while (!lines[at].startsWith("Content-Disposition: attachment") || !lines[at].endsWith(".pdf")) at++;
    while (!lines[at].isEmpty()) at++;
    StringBuilder base64= new StringBuilder();
    for (at++; !lines[at].startsWith("--"); at++) base64.append(lines[at]);
    File file= dir.resolve("pedido.pdf").toFile();
    // The MIME decoder ignores characters outside the base64 alphabet, such as a trailing '\r'
    // left by splitting on '\n'.
    Files.write(file.toPath(), Base64.getMimeDecoder().decode(base64.toString()));
    PdfReader reader= new PdfReader(file.getPath());
    StringBuilder text= new StringBuilder();
    // PdfReader numbers pages from 1, and each page's text is followed by a newline.
    for (int page= 1; page <= reader.getNumberOfPages(); page++) text.append(new PdfTextExtractor(reader).getTextFromPage(page)).append('\n');
    reader.close();
    return text.toString();
  }
}
