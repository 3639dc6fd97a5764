/*
 * Prepares one company year with a letterhead, ticket format 3, a salesperson, VAT type 1 at 21%
 * and ticket 11 with one line, then prints that ticket in two ways. One test mails it through a
 * local SMTP sink and checks the conversation. The other lays it out to PDF and checks the page
 * text. Both tests share the static year connection. The mail test's updates to TICKETS, PARVENTAS
 * and FORTICKETS are never undone, so they stay in the year for whichever test runs next.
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

import bd4.jdbc.XDriver;
import lib.util.SmtpSink;

/** The print of a POS ticket as the POS windows ask for it (the TpvTickets report, TicketPrintForm
 * over INF_TPVTICKETS with its FORTICKETS format), read back from the PDF; and its mail to the client (PRO_MAILTPVTICKET). */
class TicketPrintTest
{
  /**
   * Opened once in companyYear, shared by both tests and closed in close.
   */
  private static Connection year;

  @BeforeAll
  static void companyYear() throws Exception
  {
    // Registered before the year opens, so the report's calls to INF_TPVTICKETS run
    // ReportPosTickets.
    XDriver.addProcedure("INF_TPVTICKETS", ReportPosTickets.class);
    year= CompanyCreationTest.year("GESTTICKPRN");
    try (Statement st= year.createStatement()) {
      st.executeUpdate("UPDATE MEMBRETES SET MEMBRETN='FERRETERIA EJEMPLO',MEMBRETR='Calle Mayor 1' WHERE CODIGO=1");
      // Format 3 gives the labels the print test looks for ('Entregado', 'Cambio', 'Le atendió',
      // the footer). FFECHA 'dd/MM/yyyy' turns 2026-03-05 into 05/03/2026, and COMADECIMAL TRUE
      // turns 6.05 into 6,05.
      st.executeUpdate("INSERT INTO FORTICKETS (CODIGO,NOMBRE,TICKET,NOTA,CLIENTE,VENDEDOR,TOTAL,EFECTIVO,ENTREGADO,DEVUELTO,"
        + "IVAPOR,IVABIM,IVAIMP,XCAJA,XPRECIO,XVENDEDOR,XIVAPOR,FFECHA,COMADECIMAL,PAGANCHURA,PAGALTURA,PAGMARSUP,PAGMARIZQ,"
        + "PAGMARINF,PAGMARDER,LOGOTIPO,MEMBRETE,PIE) VALUES (3,'TICKET','Ticket','Nota','Cliente','Le atendió','Total',"
        + "'Efectivo','Entregado','Cambio','% IVA','Base','Cuota',TRUE,TRUE,TRUE,FALSE,'dd/MM/yyyy',TRUE,800,2970,0,0,0,0,1,1,"
        + "'Gracias por su visita')");
      // Salesperson 3, named by the ticket's VENDEDOR, supplies the name printed after 'Le
      // atendió'.
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('R',3,'ANA RUIZ')");
      // VAT type 1 is deleted and inserted again, so its rate is 21 whatever row company creation
      // left there.
      st.executeUpdate("DELETE FROM IVATIPOS WHERE CODIGO=1");
      st.executeUpdate("INSERT INTO IVATIPOS (CODIGO,NOMBRE,PORCENT,REQUIV) VALUES (1,'GENERAL',21,5.2)");
      // Till 2 and number 7 print as "Ticket:  2 . 7". TOTAL 12.10 and ENTREGADO 20.00 give the
      // change checked later.
      st.executeUpdate("INSERT INTO TICKETS (CODIGO,ANYO,ALMACEN,CAJA,TIPO,NUMERO,FECHA,HORA,VENDEDOR,TOTAL,ENTREGADO,BONO) "
        + "VALUES (11,2026,1,2,'T',7,'2026-03-05','10:30:00',3,12.10,20.00,0)");
      // PRECIO 5.00 plus 21% of type 1 is the PRECIOFIN 6.05, and 2 units make the ticket's 12.10.
      st.executeUpdate("INSERT INTO TICKETSLIN (TICKET,LINEA,ARTICULO,NOMBRE,UNIDADES,PRECIOINI,DESCUENTO,PRECIOFIN,PRECIO,TIPOIVA)"
        + " VALUES (11,1,'TOR','TORNILLO',2,6.05,0,6.05,5.00,1)");
    }
  }

  @Test
  void aTicketIsMailedToItsClientWithItsPdf() throws Exception
  {
    // Closing the sink releases its port, and closing the statement follows it, even when an
    // assertion fails.
    try (SmtpSink sink= new SmtpSink(); Statement st= year.createStatement()) {
      // Sends the sales mail to the sink's port on localhost with no MAILSECUR, so the whole SMTP
      // session lands in the sink.
      st.executeUpdate("UPDATE PARVENTAS SET MAILSMTP='localhost',MAILPORT=" + sink.port()
        + ",MAILFROM='tienda@example.com',MAILSECUR=NULL,MAILTRUST=FALSE WHERE CODIGO=1");
      // Customer 7 needs both a contact with EMAIL and a CLIENTES row; that address is the
      // expected RCPT TO.
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,EMAIL) VALUES ('C',7,'OBRAS DEL NORTE SL','obras@example.com')");
      st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA) VALUES (7,'C',1)");
      st.executeUpdate("UPDATE TICKETS SET CLIENTE=7 WHERE CODIGO=11");
      st.executeUpdate("UPDATE FORTICKETS SET MAILTEXT='Le enviamos su ticket.' WHERE CODIGO=3");
      DataRow ticket= new DataRow("CODIGO", "FORMATO");
      ticket.set("CODIGO", 11);
      ticket.set("FORMATO", 3);
      // The send may return null, which is why the next assertion checks for null before calling
      // contains.
      String session= InvoiceDocumentJobsTest.send(year, sink, "PRO_MAILTPVTICKET", ticket);
      assertTrue(session != null && session.contains("RCPT TO:<obras@example.com>"), session);
      // Checks the subject prefix, the body taken from MAILTEXT and an attachment whose name ends
      // in .pdf.
      assertTrue(session.contains("Ticket: ") && session.contains("Le enviamos su ticket.") && session.contains(".pdf"), session);
    }
  }

  @AfterAll
  static void close() throws Exception
  {
    // The year connection is closed before the main database connection that CompanyCreationTest
    // holds.
    year.close();
    CompanyCreationTest.main.close();
  }

  @Test
  void ticketPrintsItsNumberTheLinesTheTotalThePaymentAndTheFooter() throws Exception
  {
    TicketPrintForm job= new TicketPrintForm(CompanyCreationTest.context(year, false), new ManagementParams(year));
    DataRow params= new DataRow("CODIGO", "FORMATO", "VALORAR");
    params.set("CODIGO", 11);
    params.set("FORMATO", 3);
    params.set("VALORAR", Boolean.TRUE);
    // The template has to exist first: its page size and margins build the runner, and the
    // runner's page area is what render fills.
    ReportTemplate document= job.createDocument(params);
    JobRunner runner= new JobRunner(job, params, document.getPageSize(), document.getPageMargins());
    List<ReportPage[]> pages= runner.collectPages(null, document.render(runner.getPageArea(), year, params));
    File file= File.createTempFile("ticket", ".pdf");
    // Only the first page is read, since a single-line ticket fits on one page of format 3.
    String text= CompanyCreationTest.pdfPages(runner, pages, file).get(0);
    file.delete();
    // The two spaces come from the format's layout, so the match depends on that exact spacing.
    assertTrue(text.contains("FERRETERIA EJEMPLO") && text.contains("Ticket:  2 . 7") && text.contains("05/03/2026"), text);
    // 2 x 6,05 is 12,10; 20,00 handed over in cash leaves 7,90 of change.
    assertTrue(text.contains("x 6,05") && text.contains("TORNILLO") && text.contains("12,10 Total:"), text);
    // 20,00 handed over minus 12,10 leaves the 7,90 printed after the 'Cambio' label.
    assertTrue(text.contains("Entregado: 20,00") && text.contains("Cambio: 7,90"), text);
    assertTrue(text.contains("Le atendió:  ANA RUIZ") && text.contains("Gracias por su visita"), text);
  }
}
