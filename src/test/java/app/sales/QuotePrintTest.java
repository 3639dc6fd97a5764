/*
 * Prints and mails quote 2026-A.4 from one company year and checks the output as text. Setup
 * inserts the letterhead, a single print format 1, VAT table Z9 at 21 %, client 7, representative
 * 3, and a quote with one visible and one hidden line. The print tests build the
 * INF_PRESUPUESTOSFICHAS job from the menu catalog, render it with the options from quote4, write
 * a PDF to the temp dir and search its text. Because the year connection is shared by all tests,
 * the due-date helper puts back what it changes. Tests that need a display are skipped on a
 * headless run.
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

/** The print of a quote (INF_PRESUPUESTOSFICHAS: QuoteCardsJob, QuoteCardsReport with its FORPRESUP format)
 * on a company year, read back from the PDF: the client's address, the quote's number, the lines,
 * the discounted total with its VAT, and the copy; and its mail to the client (PRO_MAILPRESUPUESTOS). */
class QuotePrintTest
{
  /**
   * Opened once before all tests and closed after them, so every row inserted or updated here is
   * seen by later tests.
   */
  private static Connection year;

  /**
   * JUnit gives each test a fresh temporary directory, where the PDFs are written.
   */
  @TempDir
  Path dir;

  @BeforeAll
  static void companyYear() throws Exception
  {
    // The company's letterhead 1 is named so the print has a sender to show.
    year= CompanyCreationTest.year("GESTPRESUP");
    try (Statement st= year.createStatement()) {
      st.executeUpdate("UPDATE MEMBRETES SET MEMBRETN='FERRETERIA EJEMPLO',MEMBRETR='Calle Mayor 1' WHERE CODIGO=1");
      // Every existing format is deleted so that format 1, which the print options name, is the
      // only one. Its label columns are the words found in the printed text.
      st.executeUpdate("DELETE FROM FORPRESUP");
      st.executeUpdate("INSERT INTO FORPRESUP (CODIGO,DIRFISCAL,DOCUMENTO,FECHA,PAGINA,ARTICULO,CONCEPTO,UNIDADES,PRECIO,IMPORTE,"
        + "IVAPOR,SUMAYSIGUE,BRUTO,DTOCOM,BASE,IVAIMP,RECPOR,RECIMP,TOTAL,ACEPTADO,XARTICULO,XUNIDADES,XPRECIO,XIMPORTE,XIVAPOR,"
        + "COPIA,FFECHA,FFECHAVTO,COMADECIMAL,FONTOBSERV,PAGMARSUP,PAGMARIZQ,PAGMARINF,PAGMARDER,LOGOTIPO,MEMBRETE,IMAGENFONDO) "
        + "VALUES (1,TRUE,'Presupuesto','Fecha','Página','Artículo','Concepto','Unidades','Precio','Importe','IVA','Suma y sigue',"
        + "'Bruto','Descuento comercial','Base','Cuota','R.E.','Recargo','Total','Aceptado',TRUE,TRUE,TRUE,TRUE,TRUE,'COPIA',"
        + "'dd/MM/yyyy','dd/MM/yyyy',TRUE,'Serif-9',10,10,10,10,1,1,1)");
      // Series A's VAT table Z9 has 21 % as its first rate, which gives the 21 % in the totals
      // checked below.
      st.executeUpdate("INSERT INTO IVASREP (CODIGO,NOMBRE,IVAPOR1) VALUES ('Z9','GENERAL',21)");
      st.executeUpdate("INSERT INTO PRESUPSERIES (CODIGO,IVASERIE) VALUES ('A','Z9')");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,NOMBREC,DOMICILIO,CPOSTAL,POBLACION) "
        + "VALUES ('C',7,'OBRAS DEL NORTE SL','OBRAS DEL NORTE','Calle del Puerto 4','48001','BILBAO')");
      // The 'R' contact and the REPRESENTANTES row make code 3 a representative. The quote names
      // it, and its mail account sends the quote.
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('R',3,'LUIS GARCIA')");
      st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA,IVA,REQUIV) VALUES (7,'C',1,TRUE,FALSE)");
      st.executeUpdate("INSERT INTO REPRESENTANTES (CODIGO,TIPO) VALUES (3,'R')");
      st.executeUpdate("INSERT INTO PROYECTOS (CODIGO,NOMBRE) VALUES (1,'NAVE 2')");
      st.executeUpdate("INSERT INTO FORMASPAGO (CODIGO,NOMBRE) VALUES (9,'CONTADO')");
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,MEDIDA) VALUES ('TOR10','TORNILLO 10 MM','F1','UD')");
      // The visible line is 100 × 0.25 = 25.00.
      st.executeUpdate("INSERT INTO PRESUPLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,UNIDADES,PRECIO,DESCUENTO,TIPOIVA,INVISIBLE) "
        + "VALUES (2026,'A',4,1,'TOR10',100,0.25,0,1,FALSE)");
      // The hidden line (INVISIBLE TRUE) is 1 × 99. Its name must not print, and since the total
      // checked is 27,23, its amount is not counted.
      st.executeUpdate("INSERT INTO PRESUPLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,NOMBRE,UNIDADES,PRECIO,DESCUENTO,TIPOIVA,INVISIBLE) "
        + "VALUES (2026,'A',4,2,'TOR10','OCULTA',1,99,0,1,TRUE)");
    }
    // The date 20260310 is bound as the single parameter. With the format's dd/MM/yyyy it prints
    // as 10/03/2026. DTOCOM 10 gives the 10 % commercial discount.
    CompanyCreationTest.insert(year, "INSERT INTO PRESUPUESTOS (ANYO,SERIE,NUMERO,FECHA,CLIENTE,REFERENCIA,"
      + "DTOCOM,DTOESP,DTOPPAG,PORTES,EMBALAJES,TOTALMOB,RETBASE,RETPOR,RETIMP,REPRESENTANTE,FORMAPAGO,MONEDA,PROYECTO) "
      + "VALUES (2026,'A',4,?,7,'R1',10,0,0,0,0,0,0,0,0,3,9,1,1)", 20260310);
  }

  @Test
  void aQuoteIsMailedToItsClientThroughItsRepresentativesAccount() throws Exception
  {
    // SmtpSink and the statement are both closed when the test ends, whatever the result.
    try (SmtpSink sink= new SmtpSink(); Statement st= year.createStatement()) {
      // The representative's mail account is pointed at the local sink's port, with no security
      // setting, so the mail goes to the sink.
      st.executeUpdate("UPDATE REPRESENTANTES SET MAILSMTP='localhost',MAILPORT=" + sink.port()
        + ",MAILSECUR=NULL,MAILTRUST=FALSE WHERE CODIGO=3");
      st.executeUpdate("UPDATE CONTACTOS SET EMAIL='luis@example.com' WHERE TIPO='R' AND CODIGO=3");
      st.executeUpdate("UPDATE CONTACTOS SET EMAIL='obras@example.com' WHERE TIPO='C' AND CODIGO=7");
      st.executeUpdate("UPDATE FORPRESUP SET MAILTEXT='Le enviamos el presupuesto.' WHERE CODIGO=1");
      DataRow quote= new DataRow("ANYO", "SERIE", "NUMERO");
      quote.set("ANYO", 2026);
      quote.set("SERIE", "A");
      quote.set("NUMERO", 4);
      // The quote is passed only by its key; the helper returns the SMTP session transcript, or
      // null.
      String session= InvoiceDocumentJobsTest.send(year, sink, "PRO_MAILPRESUPUESTOS", quote);
      // The sender is the representative's address and the recipient is the client's. The session
      // text is the failure message.
      assertTrue(session != null && session.contains("MAIL FROM:<luis@example.com>") && session.contains("RCPT TO:<obras@example.com>"), session);
      // The key 2026, A, 4 shows as 2026-A.4, and the format's MAILTEXT is the message body.
      assertTrue(session.contains("Presupuesto: 2026-A.4") && session.contains("Le enviamos el presupuesto."), session);
    }
  }

  @Test
  void aQuoteTypedInItsWindowOnASeriesOfItsWindowPrintsFromItsPrintDialog() throws Exception
  {
    // Skips the test rather than failing it when no display is present.
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
    EmpresaMenu program= DesktopStartTest.started("GESTPRESUP");
    try {
      // Series B is created through its own window with VAT table Z9, so the quote typed next uses
      // a series that was not set up by SQL.
      BudgetSeriesWindow series= DesktopStartTest.open(program, "FRM_PRESUPSERIES", BudgetSeriesWindow.class);
      DesktopStartTest.onEdt(() -> {
        series.currentForm().newRecord();
        series.currentForm().getRow().set("CODIGO", "B");
        series.currentForm().getRow().set("NOMBRE", "Reformas");
        series.currentForm().getRow().set("IVASERIE", "Z9");
        // Window work runs on the event thread through onEdt, which waits for the lambda and
        // returns its result (null here).
        series.currentForm().save();
        return null;
      });
      BudgetForm2 window= DesktopStartTest.open(program, "FRM_PRESUPUESTOS", BudgetForm2.class);
      // The quote's number is assigned when it is saved, so it is read inside the same
      // event-thread task, after both saves.
      Object number= DesktopStartTest.onEdt(() -> {
        window.mainPanel.newRecord();
        window.mainPanel.year.setObject(2026);
        window.mainPanel.series.setObject("B");
        window.mainPanel.customer.setObject(7);
        window.mainPanel.save();
        window.headerPanel.newRecord();
        window.headerPanel.descriptionField.setObject("MONTAJE");
        window.headerPanel.unitsField.setObject(new BigDecimal("2"));
        window.headerPanel.priceField.setObject(new BigDecimal("10"));
        window.headerPanel.save();
        return window.mainPanel.number.getObject();
      });
      // Imprimir: the quote, with the format of its customer, else of its series, goes to its print dialog.
      EventQueue.invokeLater(window::print);
      // The print was queued with invokeLater rather than awaited, so this thread goes on while
      // the event thread handles the print dialog. The printed text must show client, quote number
      // and the typed line.
      String text= CompanyCreationTest.printedPdf();
      assertTrue(text.contains("OBRAS DEL NORTE SL") && text.contains("2026-B." + number) && text.contains("MONTAJE"), text);
    } finally {
      DesktopStartTest.close(program);
    }
  }

  @AfterAll
  static void close() throws Exception
  {
    // The year is closed before the main database connection it was opened from.
    year.close();
    CompanyCreationTest.main.close();
  }

  /**
   * All print tests build their job on this context of the shared year.
   */
  private static AppContext2 context()
  {
    return CompanyCreationTest.context(year, false);
  }

  @Test
  void valuedQuotePrintsTheAddressTheVisibleLinesTheTaxedTotalAndTheCopy() throws Exception
  {
    // The job of the quote window's Print (QuoteCardsJob) builds its options dialog.
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
    // The job is built from the catalog by its menu name, as the quote window's Print does.
    ReportJob job= (ReportJob) new ReleaseMenuCatalog().create("INF_PRESUPUESTOSFICHAS", context(), new ManagementParams(year));
    DataRow params= quote4(1, Boolean.TRUE);
    // The runner holds the options; its page area sizes the render.
    JobRunner runner= new JobRunner(job, params);
    ReportTemplate document= job.createDocument();
    // Each list element holds one page's parts, so the size of the list counts the pages.
    List<ReportPage[]> pages= runner.collectPages(null, document.render(runner.getPageArea(), year, params));
    // The PDF's text is read back page by page and joined with newlines; the trailing newline ends
    // the last page like the others.
    String text= String.join("\n", CompanyCreationTest.pdfPages(runner, pages, dir.resolve("presupuesto.pdf").toFile())) + "\n";
    assertTrue(text.contains("OBRAS DEL NORTE SL") && text.contains("48001  BILBAO") && text.contains("Cód: 7"), text);
    // The number prints as year-series.number, and the date follows the dd/MM/yyyy format.
    assertTrue(text.contains("2026-A.4") && text.contains("10/03/2026") && text.contains("1  /  "), text);
    assertTrue(text.contains("TORNILLO 10 MM") && !text.contains("OCULTA"), text);
    // 100 x 0,25 = 25,00; 10 % off leaves 22,50, and 21 % VAT on it makes 27,23.
    assertTrue(text.contains("25,00") && text.contains("-2,50") && text.contains("27,23"), text);
    // COPIA occurs after the total, so the copy follows the original rather than preceding it.
    assertTrue(text.lastIndexOf("COPIA") > text.indexOf("27,23"), text);
    // The totals' taller label font keeps the table's row height: the original and the copy fit on one page each.
    assertEquals(2, pages.size(), text);
  }

  /** The options of quote 2026-A.4 on format 1 with the copies and valuation given. */
  private static DataRow quote4(int copies, Boolean valued)
  {
    // The field names are the option names that the job reads from the row.
    DataRow params= new DataRow("ANYO", "SERIE", "NUMERO", "FORMATO", "NUMCOPIAS", "VALORAR");
    params.set("ANYO", 2026);
    params.set("SERIE", "A");
    params.set("NUMERO", 4);
    params.set("FORMATO", 1);
    params.set("NUMCOPIAS", copies);
    // A Boolean, so the valuation is given as an object as the options row holds it.
    params.set("VALORAR", valued);
    return params;
  }

  /** The text of quote 2026-A.4 printed, valued or not, with its due dates shown (payment in 30 and 60 days). */
  private String printedWithDueDates(boolean valued) throws Exception
  {
    // The assumption is made inside the helper, so every test that calls it is skipped when
    // headless.
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
    try (Statement st= year.createStatement()) {
      // Format 1 gets its due-date block turned on, with the label Vencimiento.
      st.executeUpdate("UPDATE FORPRESUP SET XVENCIMIENTO=TRUE,VENCIMIENTO='Vencimiento' WHERE CODIGO=1");
      // Payment form 9, which the quote uses, is given two due dates at 30 and 60 days, so the
      // total is split in two.
      st.executeUpdate("UPDATE FORMASPAGO SET TIPO=1,DIASVEN='30,60' WHERE CODIGO=9");
      // The finally block sets both rows back to NULL, so tests that run later on the shared year
      // print without due dates.
      try {
        ReportJob job= (ReportJob) new ReleaseMenuCatalog().create("INF_PRESUPUESTOSFICHAS", context(), new ManagementParams(year));
        // No copies are asked for, so the text holds only the original's due dates.
        DataRow params= quote4(0, valued);
        JobRunner runner= new JobRunner(job, params);
        List<ReportPage[]> pages= runner.collectPages(null, job.createDocument().render(runner.getPageArea(), year, params));
        return String.join("\n", CompanyCreationTest.pdfPages(runner, pages, dir.resolve("vencimientos.pdf").toFile()));
      } finally {
        st.executeUpdate("UPDATE FORPRESUP SET XVENCIMIENTO=NULL,VENCIMIENTO=NULL WHERE CODIGO=1");
        st.executeUpdate("UPDATE FORMASPAGO SET TIPO=NULL,DIASVEN=NULL WHERE CODIGO=9");
      }
    }
  }

  @Test
  void theDueDatesShareTheDiscountedTaxedTotal() throws Exception
  {
    // 27,23 (25,00 less 10 %, plus 21 % VAT) in two halves, not the 30,25 before the discount.
    String text= printedWithDueDates(true);
    // 27,23 / 2 = 13,615, printed as 13,62 and 13,61, which add up to 27,23. The undiscounted
    // 25,00 × 1,21 = 30,25 would give halves of 15,13.
    assertTrue(text.contains("13,62") && text.contains("13,61") && !text.contains("15,13"), text);
  }

  @Test
  void aQuoteWithDueDatesPrintsWithoutPrices() throws Exception
  {
    String text= printedWithDueDates(false);
    // Unvalued, the line's name still prints but the taxed total does not.
    assertTrue(text.contains("TORNILLO 10 MM") && !text.contains("27,23"), text);
  }
}
