/*
 * Shares one company year between two tests. The setup stores job 2026-TA-4 of customer 7 and its
 * department directly, then saves customer 7 with an e-mail through the customer card form. The
 * mail test types the sales mail settings pointing at a local SMTP sink, starts the program, saves
 * a new job in its window on the event thread, sends it from the job's Menú and checks the
 * recorded SMTP session. The print test renders the INF_TRABAJOSPRN job for job 4 into a PDF and
 * searches the text of all its pages. Both tests are skipped without a display.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lib.util.SmtpSink;

/** The print of a job from its window (INF_TRABAJOSPRN: JobPrintDefinition over the INF_TRABAJOSPRN procedure),
 * read back from the PDF, and its mail to the customer (PRO_MAILTRABAJOS on the year's FORTRABAJOS format). */
class JobPrintTest
{
  private static Connection year;

  @BeforeAll
  static void companyYear() throws Exception
  {
    DatabaseServer.registerProcedures();
    year= CompanyCreationTest.year("GESTTRABPRN");
    try (Statement st= year.createStatement()) {
      // This job, number 4, is the one the print test asks for; the mail test saves its own.
      st.executeUpdate("INSERT INTO TRABAJOS (ANYO,DEPARTAMENTO,NUMERO,FECHA,CLIENTE,REFERENCIA,DESCRIP) "
        + "VALUES (2026,'TA',4,'2026-03-09',7,'OBRA 12','CAMBIO DE CALDERA')");
      st.executeUpdate("INSERT INTO DEPARTAMENTOS (CODIGO,NOMBRE) VALUES ('TA','TALLER')");
    }
    // The customer, typed in its card with its e-mail.
    BaseForm card= ((OrderLinesForm) new ReleaseMenuCatalog().create("FRM_CLIENTES", CustomerCardTest.context(year),
      new ManagementParams(year))).linesTable;
    // The customer is saved through the card form rather than by INSERT, so it is stored the way
    // the card stores it.
    card.newRecord();
    card.getRow().set("CODIGO", 7);
    card.getRow().set("NOMBREF", "OBRAS DEL NORTE SL");
    card.getRow().set("EMAIL", "obras@example.com");
    card.save();
  }

  @AfterAll
  static void close() throws Exception
  {
    year.close();
    CompanyCreationTest.main.close();
  }

  @Test
  void aJobTypedInItsWindowIsMailedToItsCustomerWithItsPrint() throws Exception
  {
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
    try (SmtpSink sink= new SmtpSink()) {
      AppContext2 context= CompanyCreationTest.context(year, true);
      // The jobs go with the sales settings' mail, typed in their window (FRM_PARVENTAS).
      BaseFrame settings= (BaseFrame) new ReleaseMenuCatalog().create("FRM_PARVENTAS", context, new AccountingParams(year));
      settings.prepareForms();
      DataRow mail= settings.currentForm().getRow();
      mail.set("MAILFROM", "taller@example.com");
      mail.set("MAILSMTP", "localhost");
      // The settings send mail to the sink's port on localhost, so the session can be read back.
      mail.set("MAILPORT", sink.port());
      mail.set("MAILSECUR", null);
      mail.set("MAILTRUST", false);
      settings.currentForm().save();
      // The job typed in its window of the program started, and mailed from its Menú.
      EmpresaMenu program= DesktopStartTest.started("GESTTRABPRN");
      try {
        PreInvoiceDialogs window= DesktopStartTest.open(program, "FRM_TRABAJOS", PreInvoiceDialogs.class);
        // The job is created on the event dispatch thread, and the number it is saved with is
        // returned for the subject check below.
        Object number= DesktopStartTest.onEdt(() -> {
          window.job.newRecord();
          window.job.getRow().set("DEPARTAMENTO", "TA");
          window.job.getRow().set("CLIENTE", 7);
          window.job.save();
          return window.job.getRow().getValue("NUMERO");
        });
        String session= InvoiceDocumentJobsTest.sendFromMenu(sink, window.job, "Enviar el trabajo por e-mail");
        // The first check makes sure a session was captured before searching it.
        assertTrue(session != null && session.contains("MAIL FROM:<taller@example.com>") && session.contains("RCPT TO:<obras@example.com>"), session);
        assertTrue(session.contains("Trabajo: 2026-TA." + number) && session.contains(".pdf"), session);
      } finally {
        DesktopStartTest.close(program);
      }
    }
  }

  @Test
  void jobPrintsItsNumberTheClientTheDescriptionAndTheSignature() throws Exception
  {
    // The job's constructor builds its options dialog.
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
    ReportJob report= (ReportJob) new ReleaseMenuCatalog().create("INF_TRABAJOSPRN", CompanyCreationTest.context(year, false),
      new ManagementParams(year));
    DataRow params= new DataRow("ANYO", "DEPARTAMENTO", "NUMERO", "FORMATO", "NUMCOPIAS");
    params.set("ANYO", 2026);
    params.set("DEPARTAMENTO", "TA");
    params.set("NUMERO", 4);
    params.set("FORMATO", 1);
    params.set("NUMCOPIAS", 1);
    ReportTemplate document= report.createDocument(params);
    JobRunner runner= new JobRunner(report, params, document.getPageSize(), document.getPageMargins());
    // Unlike the ticket print, the sheet built by the document is passed along with the rendered
    // pages.
    List<ReportPage[]> pages= runner.collectPages(document.createSheet(runner.getPageArea(), year, params),
      document.render(runner.getPageArea(), year, params));
    File file= File.createTempFile("trabajo", ".pdf");
    // All pages are joined, so each check passes wherever its text falls.
    String text= String.join("", CompanyCreationTest.pdfPages(runner, pages, file));
    file.delete();
    // The number is printed with hyphens, and 09/03/2026 is the job's FECHA 2026-03-09.
    assertTrue(text.contains("2026-TA-4") && text.contains("09/03/2026") && text.contains("OBRA 12"), text);
    assertTrue(text.contains("CAMBIO DE CALDERA") && text.contains("Firma del cliente:"), text);
  }
}
