package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lib.util.XDate;

/**
 * Sales invoicing on a new year: a customer entered on its card with no commercial discount, two
 * delivery notes made in their window, which take its payment method; the first is invoiced by the automatic invoicing
 * (PRO_VENFACTURASAUTO) with its collections, the second by the "Facturar el albarán" command of its
 * window (VENALBARANES_FACTURAR). Each invoice has its VAT record. The second is then cancelled and
 * restored from the invoice window's menu (VENFACTURAS_ANULAR), its note leaving and taking back the
 * customer's amount pending to invoice.
 */
class SalesInvoicingTest
{
  private static Connection year;
  private static SalesDeliveryNotesWindow notes;

  @BeforeAll
  static void companyYear() throws Exception
  {
    DatabaseServer.registerProcedures();
    year= CompanyCreationTest.year("GESTFACTURAR");
    // What the user enters first: a payment method and the VAT types.
    if (CompanyCreationTest.rows(year, "SELECT CODIGO FROM FORMASPAGO WHERE CODIGO=1").isEmpty())
      CompanyCreationTest.execute(year, "UPDATE FORMASPAGO SET NOMBRE='CONTADO' WHERE CODIGO=1");
    if (CompanyCreationTest.rows(year, "SELECT CODIGO FROM IVATIPOS").isEmpty())
      for (int i= 1; i <= 5; i++)
        CompanyCreationTest.execute(year, "INSERT INTO IVATIPOS (CODIGO,NOMBRE,PORCENT,REQUIV) VALUES (?,?,?,0)", i, "TIPO " + i,
          i == 1 ? 21 : 0);
    OrderLinesForm customers= new OrderLinesForm(CustomerCardTest.context(year), new ManagementParams(year));
    BaseForm card= customers.linesTable;
    card.newRecord();
    card.getRow().set("CODIGO", 7);
    card.getRow().set("NOMBREF", "OBRAS DEL NORTE SL");
    card.getRow().set("EMAIL", "obras@example.com");
    // Insured by an insurer of sales (VENSEGUROS, which has no window).
    CompanyCreationTest.execute(year, "INSERT INTO VENSEGUROS (CODIGO,NOMBRE) VALUES (1,'CREDITO Y CAUCION')");
    java.lang.reflect.Field insurer= CustomerForm.class.getDeclaredField("insuranceSales");
    insurer.setAccessible(true);
    DesktopStartTest.type((TextField) insurer.get(card), 1);
    card.save();
    // Its commercial discount left empty; its pending amounts as the card does not yet store them (PAGOSPDT is left null).
    CompanyCreationTest.execute(year, "UPDATE CLIENTES SET DTOCOM=NULL,PDTSERV=0,PDTFACT=0,PAGOSPDT=0 WHERE CODIGO=7");
    notes= new SalesDeliveryNotesWindow(CustomerCardTest.context(year), new ManagementParams(year));
    for (int n= 1; n <= 2; n++) {
      notes.header.newRecord();
      notes.header.year.setObject(2026);
      notes.header.series.setObject("V");
      notes.header.customer.setObject(7);
      // As when the user leaves the customer field: the note takes the customer's payment method.
      notes.header.refreshLookups();
      notes.header.issueDate.setObject(new XDate(n == 1 ? 20260302 : 20260410));
      notes.header.save();
      notes.lines.newRecord();
      notes.lines.lineRef.setObject(1);
      notes.lines.articleCode.setObject("1");
      notes.lines.unitsField.setObject(new BigDecimal(10 * n));
      notes.lines.price.setObject(new BigDecimal("2"));
      notes.lines.taxHandler.setObject(1);
      notes.lines.save();
    }
  }

  @AfterAll
  static void close() throws Exception
  {
    year.close();
    CompanyCreationTest.main.close();
  }

  @Test
  void theNotesAreInvoicedAutomaticallyAndOneByOne() throws Exception
  {
    assertEquals(List.of("1,20.00,1", "2,40.00,1"), CompanyCreationTest.rows(year, "SELECT NUMERO,TOTALBARAN,FORMAPAGO FROM VENALBARANES"));
    AutoBillingDialog window= (AutoBillingDialog) new ReleaseMenuCatalog().create("PRO_VENFACTURASAUTO",
      TreasuryJobsTest.context(year), new ManagementParams(year));
    window.panel.endDate.setObject(new XDate(20260331));
    window.panel.invoiceDate.setObject(new XDate(20260331));
    window.panel.signed.setObject(Boolean.FALSE);
    window.panel.registerPayments.setObject(Boolean.TRUE);
    TaskBase[] task= new TaskBase[1];
    EventQueue.invokeAndWait(() -> task[0]= new AutoInvoiceTask(window));
    for (int i= 0; i < 200 && task[0].isRunning(); i++) Thread.sleep(50);
    // The customer's empty discount takes nothing: 20,00 + 21 % VAT, collected in one term.
    assertEquals(List.of("2026,V,1,7,31-03-2026"), CompanyCreationTest.rows(year, "SELECT ANYO,SERIE,NUMERO,CLIENTE,FECHA FROM VENFACTURAS"));
    assertEquals(List.of("V.1,24.20"), CompanyCreationTest.rows(year, "SELECT DOCUMENTO,IMPORTE FROM COBROS"));
    // Seen in the collections window, as a remittance's effect opens it (openForm("COBROS", key)).
    CollectionWindow collections= (CollectionWindow) new ReleaseMenuCatalog().create("FRM_COBROS", CustomerCardTest.context(year),
      new AccountingParams(year));
    DataRow key= new DataRow("CODIGO");
    key.set("CODIGO", 1);
    collections.onRecord(key);
    assertEquals(List.of("V.1", "24.20"), List.of(collections.currentForm().getRow().getValue("DOCUMENTO"),
      String.valueOf(collections.currentForm().getRow().getValue("IMPORTE"))));

    // The second note, from its window's menu.
    notes.header.load(2026, "V", 2);
    notes.header.invoice();
    assertEquals(2026, notes.header.invoiceField.getObject());
    assertEquals(List.of("1,20.00,4.20", "2,40.00,8.40"), CompanyCreationTest.rows(year, "SELECT NUMERO,IVABIM1,IVAIMP1 FROM IVAREP"));
    assertEquals(List.of("1,2026,V,1", "2,2026,V,2"), CompanyCreationTest.rows(year, "SELECT NUMERO,FACANYO,FACSERIE,FACNUMERO FROM VENALBARANES"));

    // Both invoiced: nothing is pending to invoice.
    assertEquals(List.of("7,0.00"), CompanyCreationTest.rows(year, "SELECT CODIGO,PDTFACT FROM CLIENTES WHERE CODIGO=7"));
    // The insurer's sales (INF_VENTASASEGURADAS, with the insurer typed in its window), with their invoices: the customer's
    // two invoices and two records typed in the issued VAT register (FRM_IVAREP), of 121,00 and 242,00.
    VatBookTest.typeTwoRecords(((IssuedVatRegister) new ReleaseMenuCatalog().create("FRM_IVAREP", TreasuryJobsTest.context(year),
      new AccountingParams(year))).editForm, "T", false);
    ReportJob insured= (ReportJob) new ReleaseMenuCatalog().create("INF_VENTASASEGURADAS", CompanyCreationTest.context(year, true),
      new ManagementParams(year), new AccountingParams(year));
    insured.getFrame().reset();
    insured.getFrame().getParams().set("SEGUROCOD", 1);
    insured.getFrame().getParams().set("DETALLAR", Boolean.TRUE);
    String page= CompanyCreationTest.pdfPages(insured, insured.getFrame().getParams(), year, java.io.File.createTempFile("asegur", ".pdf")).get(0);
    assertTrue(page.contains("OBRAS DEL NORTE SL") && page.contains("435,60"), page);
    // Detailed: each invoice under its customer (the page's own "Total:" is no column of the query).
    assertTrue(page.contains("10/04/2026 48,40") && page.contains("242,00") && page.contains("Total:"), page);

    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
    // Cancelled from the invoice window's menu: the note is pending again.
    InvoiceWindow invoices= (InvoiceWindow) new ReleaseMenuCatalog().create("FRM_VENFACTURAS", CompanyCreationTest.context(year, true),
      new ManagementParams(year));
    invoices.prepareForms();
    fromMenu(invoices, "Anular/recuperar la factura");
    assertEquals(List.of("2,null"), CompanyCreationTest.rows(year, "SELECT NUMERO,FACNUMERO FROM VENALBARANES WHERE NUMERO=2"));
    assertEquals(List.of("7,40.00"), CompanyCreationTest.rows(year, "SELECT CODIGO,PDTFACT FROM CLIENTES WHERE CODIGO=7"));
    assertEquals(1, CompanyCreationTest.rows(year, "SELECT NUMERO FROM IVANUL WHERE NUMERO=2").size());
    // Restored with the note chosen again, its VAT not posted.
    fromMenu(invoices, "Anular/recuperar la factura");
    assertEquals(List.of("2,2"), CompanyCreationTest.rows(year, "SELECT NUMERO,FACNUMERO FROM VENALBARANES WHERE NUMERO=2"));
    assertEquals(List.of("7,0.00"), CompanyCreationTest.rows(year, "SELECT CODIGO,PDTFACT FROM CLIENTES WHERE CODIGO=7"));
    assertEquals(List.of(), CompanyCreationTest.rows(year, "SELECT NUMERO FROM IVANUL"));

    // Printed with its series' format and mailed to the customer's address (the year's mail settings).
    try (lib.util.SmtpSink sink= new lib.util.SmtpSink()) {
      CompanyCreationTest.execute(year, "UPDATE PARVENTAS SET MAILSMTP='localhost',MAILPORT=?,MAILFROM='tienda@example.com',"
        + "MAILSECUR=NULL,MAILTRUST=FALSE WHERE CODIGO=1", sink.port());
      DataRow invoice= new DataRow("ANYO", "SERIE", "NUMERO");
      invoice.set("ANYO", 2026);
      invoice.set("SERIE", "V");
      invoice.set("NUMERO", 2);
      String session= InvoiceDocumentJobsTest.send(year, sink, "PRO_MAILVENFACTURAS", invoice);
      assertTrue(session != null && session.contains("RCPT TO:<obras@example.com>") && session.contains("filename=factura_2026-V-2.pdf"),
        session);
      // The same from the Menú of the invoice window opened in the program: the mail window gets the invoice's key.
      EmpresaMenu program= DesktopStartTest.started("GESTFACTURAR");
      try {
        InvoiceWindow shown= DesktopStartTest.open(program, "FRM_VENFACTURAS", InvoiceWindow.class);
        DesktopStartTest.onEdt(() -> shown.invoiceList.load(2026, "V", 2));
        session= InvoiceDocumentJobsTest.sendFromMenu(sink, shown.invoiceList, "Enviar la factura por e-mail");
        assertTrue(session != null && session.contains("RCPT TO:<obras@example.com>") && session.contains("filename=factura_2026-V-2.pdf"),
          session);
      } finally {
        DesktopStartTest.close(program);
      }
    }
    // Its electronic invoice, as "Guardar factura electrónica" asks it.
    List<String> xml= CompanyCreationTest.rows(year, "CALL VENFACTURAS_XML (2026,'V',2,NULL,NULL)");
    assertTrue(xml.size() == 1 && !xml.get(0).startsWith("null"), String.valueOf(xml));
    // Archived in the document management: its PDF and its XML.
    System.setProperty("security.home", java.nio.file.Files.createTempDirectory("archivo").toString());
    try {
      fromMenu(invoices, "Archivar la factura en la gesti\u00f3n de documentos");
      List<String> files= List.of();
      for (int i= 0; i < 200 && files.size() < 2; i++) {
        Thread.sleep(50);
        files= CompanyCreationTest.rows(year, "SELECT NUMERO,F.NAME FROM DOCIVAREP,FILES F WHERE FILE=F.CODE");
      }
      assertEquals(List.of("2,Factura_2026-V-2.xml", "2,Factura_2026-V-2.pdf"), files);
    } finally {
      System.clearProperty("security.home");
    }

    // Its two collections grouped into one in "Agrupación de cobros pendientes" (PRO_COBROSAGRUPAR): the customer's
    // pending ones listed, both checked; the new one, of their total, settles them, and what the customer owes stays.
    List<String> owed= CompanyCreationTest.rows(year, "SELECT PAGOSPDT FROM CLIENTES WHERE CODIGO=7");
    PendingCollectionsGrouping grouping= (PendingCollectionsGrouping) new ReleaseMenuCatalog().create("PRO_COBROSAGRUPAR",
      CompanyCreationTest.context(year, true), new AccountingParams(year));
    List<JButton> accept= new ArrayList<>();
    DesktopStartTest.onEdt(() -> {
      grouping.open();
      DesktopStartTest.collect(grouping.grouping, JButton.class, accept);
      accept.removeIf(b -> !b.getText().equals("Aceptar"));
      grouping.grouping.clienteField.setObject(7);
      accept.get(0).doClick();
      grouping.grouping.cobrosTable.grid.setRowSelectionInterval(0, 1);
      accept.get(0).doClick();
      return null;
    });
    assertEquals(List.of("1,2,3", "2,2,3", "3,0,null"), CompanyCreationTest.rows(year, "SELECT CODIGO,SITUACION,GRUPO FROM COBROS"));
    assertEquals(List.of("7,72.60,1"), CompanyCreationTest.rows(year, "SELECT CLIENTE,IMPORTE,FORMAPAGO FROM COBROS WHERE CODIGO=3"));
    assertEquals(owed, CompanyCreationTest.rows(year, "SELECT PAGOSPDT FROM CLIENTES WHERE CODIGO=7"));
    assertEquals(List.of("3"), CompanyCreationTest.rows(year, "SELECT CODIGO FROM COBROS WHERE SITUACION='0'"));
    // The group deleted in the collections window gives its collections back as pending.
    key.set("CODIGO", 3);
    collections.onRecord(key);
    collections.currentForm().delete();
    assertEquals(List.of("1,0,null", "2,0,null"), CompanyCreationTest.rows(year, "SELECT CODIGO,SITUACION,GRUPO FROM COBROS"));
    assertEquals(owed, CompanyCreationTest.rows(year, "SELECT PAGOSPDT FROM CLIENTES WHERE CODIGO=7"));
  }

  /** The item of invoice V.2's menu and "Sí"; a restore takes every pending note of the customer, its VAT not posted. */
  private static void fromMenu(InvoiceWindow invoices, String item) throws Exception
  {
    DesktopStartTest.onEdt(() -> invoices.invoiceList.load(2026, "V", 2));
    PopupMenu menu= DesktopStartTest.chooseFromMenu(invoices.invoiceList::showMenu, item);
    JOptionPane question= DesktopStartTest.find(JOptionPane.class);
    EventQueue.invokeAndWait(() -> {
      question.setValue("S\u00ed");
      SwingUtilities.getWindowAncestor(question).dispose();
    });
    if (question.getMessage().toString().contains("recuperar")) {
      CobrosTable pending= DesktopStartTest.find(CobrosTable.class);
      DesktopStartTest.onEdt(() -> {
        pending.selectAll();
        List<AbstractButton> buttons= new ArrayList<>();
        DesktopStartTest.collect(SwingUtilities.getWindowAncestor(pending), JCheckBox.class, buttons);
        DesktopStartTest.collect(SwingUtilities.getWindowAncestor(pending), JButton.class, buttons);
        for (AbstractButton b : buttons) if (b.getText().equals("Contabilizar el IVA")) b.setSelected(false);
        for (AbstractButton b : buttons) if (b.getText().equals("Aceptar")) b.doClick();
        return null;
      });
    }
    for (int i= 0; i < 100 && menu.isShowing(); i++) Thread.sleep(50);
    EventQueue.invokeAndWait(() -> { });
  }
}
