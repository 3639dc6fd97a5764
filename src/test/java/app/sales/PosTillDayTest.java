package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import lib.util.Callback;
import lib.util.SmtpSink;
import lib.util.XArray;

/** A day at till 1 of a new year, as the POS window (PRO_TPV) runs it: tickets sold in a row, one to a
 * typed customer and one of a typed weighed article, printed on the year's ticket format and mailed; a
 * pending note; cash movements; the ticket roll. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PosTillDayTest
{
  private static Connection year;

  @BeforeAll
  static void companyYear() throws Exception
  {
    DatabaseServer.registerProcedures();
    year= CompanyCreationTest.year("GESTTPVDAY");
    try (Statement st= year.createStatement()) {
      // What the user sets up first: the VAT types with their accounts, units weighed to the gram, articles (one
      // weighed, with a bar code prefix at the till) and a customer, on the cash customer's account.
      for (int i= 1; i <= 5; i++)
        st.executeUpdate("UPDATE IVATIPOS SET PORCENT=" + new int[] { 21, 10, 4, 0, 0 }[i - 1] + ",REQUIV=0,CIVAR='4770000" + i
          + "',CIVAS='4720000" + i + "' WHERE CODIGO=" + i);
      st.executeUpdate("UPDATE PARGEST SET ESCALAU=3");
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,TIPOIVA,COSTEBRUTO,COSTEFIJO,PVENTA1,PVENTAIVA) VALUES ('TOR','Tornillo','1',1,1,0,5,6.05)");
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,TIPOIVA,COSTEBRUTO,COSTEFIJO,PVENTA1,PVENTAIVA) VALUES ('CLA','Clavos a granel','1',2,1,0,8,8.80)");
      st.executeUpdate("INSERT INTO PREFIJOSPV (ARTICULO,SUFIJO) VALUES ('CLA',5)");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,EMAIL) VALUES ('C',7,'OBRAS DEL NORTE SL','obras@example.com')");
      st.executeUpdate("UPDATE CONTACTOS SET CUENTA='43000001' WHERE TIPO='C'");
      st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA,IVA) VALUES (7,'C',1,TRUE)");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('R',1,'ANA RUIZ')");
      st.executeUpdate("INSERT INTO REPRESENTANTES (TIPO,CODIGO) VALUES ('R',1)");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('P',3,'TRANSPORTES DEL SUR SL')");
      // The shop's own letterhead on the year's ticket format, and its mail server.
      st.executeUpdate("INSERT INTO MEMBRETES (CODIGO,NOMBRE,MEMBRETN,MEMBRETR) VALUES (2,'Tienda','FERRETERIA EJEMPLO','Calle Mayor 1')");
      st.executeUpdate("UPDATE FORTICKETS SET MEMBRETE=2 WHERE CODIGO=1");
    }
  }

  @AfterAll
  static void close() throws Exception
  {
    year.close();
    CompanyCreationTest.main.close();
  }

  /** A line typed at the till: article and units, saved as the window saves it. */
  static void line(PosWindow frame, String article, String units) throws Exception
  {
    frame.article.setObject(article);
    frame.validateArticle();
    frame.lineUnits.setObject(new BigDecimal(units));
    frame.prepareSave();
  }

  /** The dialog opened as the till opens it, its fields filled as the user fills them, then accepted. */
  static void accept(DialogWindow dialog, Callback fill) throws Exception
  {
    EventQueue.invokeLater(dialog::onOpen);
    for (int i= 0; i < 200 && !dialog.isShowing(); i++)
      Thread.sleep(50);
    Exception[] error= new Exception[1];
    EventQueue.invokeAndWait(() -> {
      try {
        fill.run();
        dialog.accept();
      }
      catch (Exception e) {
        error[0]= e;
        dialog.dispose();
      }
    });
    if (error[0] != null)
      throw error[0];
  }

  /** The ticket of the frame paid in cash, as SaleTicketDialog settles it; its code. */
  private static Integer settle(PosScreen screen) throws Exception
  {
    XArray payment= new XArray();
    BigDecimal total= (BigDecimal)screen.frame.total.getObject();
    for (Object value : new Object[] { 1, screen.frame.client.getObject(), total, total, null, null, null, null, null })
      payment.add(value);
    try (PreparedStatement statement= screen.buildFinalizeStatement("T", payment)) {
      statement.executeUpdate();
    }
    return screen.lastTicketNumber();
  }

  @Test
  @Order(1)
  void threeTicketsInARowEachWithItsOwnCode() throws Exception
  {
    PosScreen screen= new PosScreen(CompanyCreationTest.context(year, true), new ManagementParams(year), 1, 1);
    PosWindow frame= screen.frame;
    frame.seller.setObject(1);
    frame.prepareSave();
    frame.enterLineMode();
    frame.setLineMode(true);
    line(frame, "TOR", "2");
    Integer first= settle(screen);
    // The second sale, to a customer typed at the till.
    frame.client.setObject(7);
    frame.enterLineMode();
    frame.setLineMode(true);
    line(frame, "TOR", "1");
    Integer second= settle(screen);
    // The third, of a weighed article typed at the till: its price with VAT stays.
    frame.client.setObject(1);
    frame.enterLineMode();
    frame.setLineMode(true);
    line(frame, "CLA", "1.250");
    Integer third= settle(screen);
    assertEquals(List.of(first + ",1,1,12.10", second + ",2,7,6.05", third + ",3,1,11.00"),
      CompanyCreationTest.rows(year, "SELECT CODIGO,NUMERO,CLIENTE,TOTAL FROM TICKETS WHERE TIPO='T' ORDER BY NUMERO"));
    // The second ticket printed on the till's format (1), then mailed to its customer.
    DataRow ticket= new DataRow("CODIGO", "FORMATO", "VALORAR");
    ticket.set("CODIGO", second);
    ticket.set("FORMATO", frame.forTicket);
    ticket.set("VALORAR", Boolean.TRUE);
    TicketPrintForm job= new TicketPrintForm(CompanyCreationTest.context(year, false), new ManagementParams(year));
    ReportTemplate document= job.createDocument(ticket);
    JobRunner runner= new JobRunner(job, ticket, document.getPageSize(), document.getPageMargins());
    File file= File.createTempFile("ticket", ".pdf");
    String text= String.join("\n", CompanyCreationTest.pdfPages(runner, runner.collectPages(null, document.render(runner.getPageArea(), year, ticket)), file));
    file.delete();
    // Number, line, the VAT at 21 % of 6,05 (a base of 5,00 and 1,05) and the total.
    assertTrue(text.contains("FERRETERIA EJEMPLO") && text.contains("Factura simplificada:  2") && text.contains("Tornillo"), text);
    assertTrue(text.contains("5,00") && text.contains("1,05") && text.contains("6,05"), text);
    // The same sale printed as the till's invoice (TpvFactura) on its invoice format: the number in the till's invoice series.
    ReportJob invoice= (ReportJob)new ReleaseMenuCatalog().create("INF_TpvFactura", CompanyCreationTest.context(year, false), new ManagementParams(year));
    ticket.set("FORMATO", 1);
    document= invoice.createDocument(ticket);
    runner= new JobRunner(invoice, ticket, document.getPageSize(), document.getPageMargins());
    file= File.createTempFile("factura", ".pdf");
    text= String.join("\n", CompanyCreationTest.pdfPages(runner, runner.collectPages(null, document.render(runner.getPageArea(), year, ticket)), file));
    file.delete();
    assertTrue(text.contains("2026 - V . 2") && text.contains("Tornillo") && text.contains("5,00") && text.contains("1,05") && text.contains("6,05"), text);
    ticket.set("FORMATO", frame.forTicket);
    try (SmtpSink sink= new SmtpSink()) {
      CompanyCreationTest.execute(year, "UPDATE PARVENTAS SET MAILSMTP='localhost',MAILPORT=?,MAILFROM='tienda@example.com',MAILSECUR=NULL,MAILTRUST=FALSE", sink.port());
      String session= InvoiceDocumentJobsTest.send(year, sink, "PRO_MAILTPVTICKET", ticket);
      assertTrue(session != null && session.contains("RCPT TO:<obras@example.com>") && session.contains(".pdf"), session);
    }
    // The roll of the day (INF_TPVROLLO) on the till's roll format: each ticket, and the day's total.
    TicketRollForm roll= (TicketRollForm)new ReleaseMenuCatalog().create("INF_TPVROLLO", CompanyCreationTest.context(year, true), new ManagementParams(year));
    DataRow params= new DataRow("ALMACEN", "CAJA", "FECHAINI", "FECHAFIN", "INICIO", "FORMATO");
    params.set("ALMACEN", 1);
    params.set("CAJA", 1);
    params.set("FECHAINI", screen.saleDate.getObject());
    params.set("FECHAFIN", screen.saleDate.getObject());
    params.set("FORMATO", 1);
    file= File.createTempFile("rollo", ".pdf");
    runner= roll.createRunner(params);
    text= String.join("\n", CompanyCreationTest.pdfPages(runner, runner.collectPages(null, runner.createPrintable(runner.getPageArea(), year, params)), file));
    file.delete();
    assertTrue(text.contains("1 . 1") && text.contains("1 . 3") && text.contains("Clavos a granel") && text.contains("29,15"), text);
  }

  /** The tool bar's buttons of the till that are enabled, then the items of its Menú. */
  private static List<String> enabled(PosWindow frame) throws Exception
  {
    List<String> names= new java.util.ArrayList<>();
    List<ToolButton2> buttons= new java.util.ArrayList<>();
    DesktopStartTest.collect(frame.getContentPane(), ToolButton2.class, buttons);
    buttons.stream().filter(ToolButton2::isEnabled).forEach(b -> names.add(b.getText().trim()));
    EventQueue.invokeLater(() -> {
      try {
        frame.showMenu();
      }
      catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    PopupMenu menu= DesktopStartTest.find(PopupMenu.class);
    EventQueue.invokeAndWait(() -> {
      for (java.awt.Component c : ((javax.swing.JComponent)menu.getContentPane().getComponent(0)).getComponents())
        if (c.isEnabled())
          names.add(((javax.swing.JButton)c).getText());
      menu.closeDialog();
    });
    return names;
  }

  @Test
  @Order(2)
  void theButtonsAndTheMenuOfTheTillFollowTheSale() throws Exception
  {
    CompanyCreationTest.execute(year, "UPDATE CAJASPV SET CAJASCOB=TRUE,PEDSERIE='P'");
    PosScreen screen= new PosScreen(CompanyCreationTest.context(year, true), new ManagementParams(year), 1, 1);
    PosWindow frame= screen.frame;
    DesktopStartTest.type(frame.seller, 1);
    frame.fields.validate();
    frame.accept();
    // No line yet: the tickets, parked tickets and orders, and the Menú's queries, collections and cash count.
    assertEquals(List.of("Aparcados", "Tickets", "Pedidos", "Consultar tickets", "Consultar tickets aparcados", "Consultar notas pendientes",
      "Cobro de notas pendientes", "Cobros y pagos varios", "Cobros de facturas", "Servicio de pedidos", "Mantenimiento de clientes",
      "Abrir cajón portamonedas", "Arqueo de caja"), enabled(frame));
    frame.article.setObject("TOR");
    frame.validateArticle();
    frame.lineUnits.setObject(BigDecimal.ONE);
    frame.fields.validate();
    frame.accept();
    // A line typed: the sale is finished, or its canons recalculated.
    assertEquals(List.of("Finalizar", "Mantenimiento de clientes", "Recalcular cánones", "Abrir cajón portamonedas"), enabled(frame));
    settle(screen);
  }

  @Test
  @Order(3)
  void theTillIsCountedWithNothingTypedAndItsWholeCashIsTheDifference() throws Exception
  {
    PosScreen screen= new PosScreen(CompanyCreationTest.context(year, true), new ManagementParams(year), 1, 1);
    // "Arqueo de caja" of the till's Menú, accepted as it opens; both of its questions answered "Sí".
    CashCountDialog count= new CashCountDialog(screen, screen.session.getLevelLimit(), "Punto de venta");
    EventQueue.invokeLater(count::onOpen);
    for (int i= 0; i < 200 && !count.isShowing(); i++)
      Thread.sleep(50);
    Exception[] error= new Exception[1];
    EventQueue.invokeLater(() -> {
      try {
        count.accept();
      }
      catch (Exception e) {
        error[0]= e;
      }
    });
    List<Object> asked= new java.util.ArrayList<>();
    for (int i= 0; i < 2; i++) {
      JOptionPane question= DesktopStartTest.find(JOptionPane.class);
      asked.add(question.getMessage());
      EventQueue.invokeAndWait(() -> question.setValue("S\u00ed"));
      Thread.sleep(200);
    }
    for (int i= 0; i < 100 && count.isShowing(); i++)
      Thread.sleep(50);
    assertEquals(null, error[0]);
    // Nothing withdrawn nor left: the day's four tickets paid in cash (29,15 and 6,05) are the difference.
    assertEquals("Hay diferencias de caja: -35,20\n\n\u00bfDesea continuar?", asked.get(1));
    assertEquals(List.of("0.00,0.00"), CompanyCreationTest.rows(year, "SELECT CAMBIO,RETIRADO FROM CAJASPVA"));
  }

  /** The cash and the card collections that the till's count ("Arqueo de caja", CashCountDialog) shows as it opens. */
  private static List<Object> counted(PosScreen screen) throws Exception
  {
    CashCountDialog count= new CashCountDialog(screen, screen.session.getLevelLimit(), "Punto de venta");
    EventQueue.invokeLater(count::onOpen);
    for (int i= 0; i < 200 && !count.isShowing(); i++)
      Thread.sleep(50);
    List<DecimalField> amounts= new java.util.ArrayList<>();
    DesktopStartTest.collect(count.getContentPane(), DecimalField.class, amounts);
    List<Object> shown= DesktopStartTest.onEdt(() -> List.of(amounts.get(1).getObject(), amounts.get(5).getObject()));
    EventQueue.invokeAndWait(count::closeDialog);
    return shown;
  }

  @Test
  void aPendingNoteAndTheCashMovementsOfTheTill() throws Exception
  {
    PosScreen screen= new PosScreen(CompanyCreationTest.context(year, true), new ManagementParams(year), 1, 1);
    PosWindow frame= screen.frame;
    frame.seller.setObject(1);
    frame.prepareSave();
    frame.client.setObject(7);
    frame.enterLineMode();
    frame.setLineMode(true);
    line(frame, "TOR", "4");
    // Finished as a note (SaleNoteDialog): the customer's name and notes come with it; it stays pending.
    SaleNoteDialog note= new SaleNoteDialog(screen);
    accept(note, () -> {});
    assertEquals(List.of("7,24.20,true"), CompanyCreationTest.rows(year, "SELECT CLIENTE,TOTAL,PENDIENTE FROM TICKETS WHERE TIPO='N'"));
    Integer code= screen.lastTicketNumber();
    AppContext2 base= CompanyCreationTest.context(year, true);
    // The reports that the till's windows ask for, by name.
    List<Object> asked= new java.util.ArrayList<>();
    AppContext2 till= (AppContext2)Proxy.newProxyInstance(AppContext2.class.getClassLoader(), new Class<?>[] { AppContext2.class },
      (proxy, method, args) -> method.getName().equals("getWindow") ? screen
        : method.getName().equals("getReport") && asked.add(args[0]) ? null : method.invoke(base, args));
    // 10,00 on account in cash, from the note opened as the till's list of pending notes opens it (UnTicket).
    frame.enterLineMode();
    TicketLookup document= (TicketLookup)new ReleaseMenuCatalog().create("FRM_UnTicket", till, new ManagementParams(year));
    document.ticketForm.load(code);
    EventQueue.invokeLater(() -> {
      try {
        document.pay(true);
      }
      catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    DeliveryPaymentDialog[] dialog= new DeliveryPaymentDialog[1];
    for (int i= 0; i < 200 && (dialog[0] == null || !dialog[0].isShowing()); i++) {
      Thread.sleep(50);
      for (java.awt.Window w : java.awt.Window.getWindows())
        if (w instanceof DeliveryPaymentDialog d)
          dialog[0]= d;
    }
    EventQueue.invokeAndWait(() -> {
      // The amount handed over: the one amount field the user may type in.
      List<DecimalField> amounts= new java.util.ArrayList<>();
      DesktopStartTest.collect(dialog[0].getContentPane(), DecimalField.class, amounts);
      amounts.stream().filter(DecimalField::isEnabled).forEach(field -> field.setObject(new BigDecimal("10.00")));
      ((NavigationToolBar)dialog[0].getToolBarComponent()).newButton.doClick();
    });
    for (int i= 0; i < 200 && dialog[0].isShowing(); i++)
      Thread.sleep(50);
    assertEquals(List.of("24.20,10.00,true"), CompanyCreationTest.rows(year, "SELECT TOTAL,ENTREGADO,PENDIENTE FROM TICKETS WHERE CODIGO=" + code));
    assertEquals(List.of("T,10.00,false"), CompanyCreationTest.rows(year, "SELECT TIPO,TOTAL,PENDIENTE FROM TICKETS WHERE ACTNOTA=" + code));
    // A second note of the customer; then the rest of both at the till (PRO_NOTASCOBRAR), 4,20 in cash and then the rest by card,
    // oldest first: neither is pending any more.
    frame.client.setObject(7);
    frame.enterLineMode();
    frame.setLineMode(true);
    line(frame, "TOR", "1");
    accept(new SaleNoteDialog(screen), () -> {});
    List<Object> before= counted(screen);
    PendingNotesPaymentPage payment= (PendingNotesPaymentPage)new ReleaseMenuCatalog().create("PRO_NOTASCOBRAR", till, new AccountingParams(year));
    payment.prepare();
    // The customer typed shows its name and what it owes; more than that is refused, and Aceptar with no amount
    // collects it all.
    DesktopStartTest.type(payment.paymentForm.cliente, 7);
    assertEquals("OBRAS DEL NORTE SL", payment.paymentForm.clienteNombre.getObject());
    payment.paymentForm.getParams().set("ENTREGADO", new BigDecimal("20.26"));
    assertEquals("El importe entregado no debe superar el pendiente.",
      assertThrows(SQLException.class, payment.paymentForm.fields::validate).getMessage());
    payment.paymentForm.getParams().set("ENTREGADO", new BigDecimal("4.20"));
    payment.paymentForm.fields.validate();
    payment.paymentForm.accept();
    // Opened again: "Tarjeta bancaria" chosen and card 1 typed; Aceptar with no amount collects the rest.
    payment.prepare();
    DesktopStartTest.type(payment.paymentForm.cliente, 7);
    List<ComboBox> mode= new java.util.ArrayList<>();
    DesktopStartTest.collect(payment.paymentForm.getContentPane(), ComboBox.class, mode);
    mode.get(0).setObject(false);
    List<LookupField> codes= new java.util.ArrayList<>();
    DesktopStartTest.collect(payment.paymentForm.getContentPane(), LookupField.class, codes);
    DesktopStartTest.type(codes.get(2), 1);
    payment.paymentForm.getParams().set("ENTREGADO", null);
    payment.paymentForm.fields.validate();
    payment.paymentForm.accept();
    assertEquals(List.of("24.20,false", "6.05,false"), CompanyCreationTest.rows(year, "SELECT ENTREGADO,PENDIENTE FROM TICKETS WHERE TIPO='N' ORDER BY CODIGO"));
    // Each part is a deposit of the till on its note, in cash or on the card: its count expects the 4,20 in cash and has the
    // 16,05 on the card.
    assertEquals(List.of("10.00,null", "4.20,null", "10.00,1"), CompanyCreationTest.rows(year, "SELECT TOTAL,BANTARJETA FROM TICKETS WHERE ACTNOTA=" + code + " ORDER BY CODIGO"));
    assertEquals(List.of(((BigDecimal)before.get(0)).add(new BigDecimal("4.20")), ((BigDecimal)before.get(1)).add(new BigDecimal("16.05"))),
      counted(screen));
    // Its receipt ("Imprimir recibo": the report that the form asks for, on the till's ticket format, for the values that it
    // gives it): the notes and what was handed over on them, nothing pending.
    EventQueue.invokeAndWait(() -> { });
    assertEquals("TpvNotasCobrar", asked.get(asked.size() - 1));
    DataRow paid= new DataRow("CLIENTE", "NOMBRE", "FECHA", "FORMATO");
    paid.set("CLIENTE", payment.paymentForm.cliente.getObject());
    paid.set("NOMBRE", payment.paymentForm.clienteNombre.getObject());
    paid.set("FECHA", payment.fechaDia);
    paid.set("FORMATO", payment.idSesion);
    ReportJob receipt= (ReportJob)new ReleaseMenuCatalog().create("INF_" + asked.get(asked.size() - 1), till, new ManagementParams(year));
    ReportTemplate printed= receipt.createDocument(paid);
    JobRunner runner= new JobRunner(receipt, paid, printed.getPageSize(), printed.getPageMargins());
    File file= File.createTempFile("recibo", ".pdf");
    String text= String.join("\n", CompanyCreationTest.pdfPages(runner, runner.collectPages(null, printed.render(runner.getPageArea(), year, paid)), file));
    file.delete();
    assertTrue(text.contains("FERRETERIA EJEMPLO") && text.contains("Cliente\n 7") && text.contains("NOTA 1.1." + CompanyCreationTest.rows(year, "SELECT NUMERO FROM TICKETS WHERE CODIGO=" + code).get(0)), text);
    assertTrue(text.contains("30,25 Entregado \u20ac:") && text.contains("0,00 Pendiente \u20ac:"), text);
    // A receipt from the customer and a payment to a supplier, typed in "Cobros y pagos varios".
    CashMovementDialog movement= new CashMovementDialog(screen);
    accept(movement, () -> {
      movement.codigo.setObject(7);
      movement.getParams().set("IMPORTE", new BigDecimal("30.00"));
      movement.getParams().set("OBSERV", "Fianza");
    });
    accept(movement, () -> {
      movement.tipo.setObject("P");
      movement.codigo.setObject(3);
      movement.getParams().set("IMPORTE", new BigDecimal("12.50"));
      movement.getParams().set("OBSERV", "Portes");
    });
    assertEquals(List.of("C,C,7,30.00,Fianza", "P,P,3,12.50,Portes"),
      CompanyCreationTest.rows(year, "SELECT TIPO,CONTIP,CONCOD,IMPORTE,OBSERV FROM CAJASCPV ORDER BY CODIGO"));
  }

  @Test
  void aParkedTicketIsRecoveredAtTheTillAndSettled() throws Exception
  {
    PosScreen screen= new PosScreen(CompanyCreationTest.context(year, true), new ManagementParams(year), 1, 1);
    PosWindow frame= screen.frame;
    frame.seller.setObject(1);
    frame.prepareSave();
    frame.enterLineMode();
    frame.setLineMode(true);
    line(frame, "TOR", "3");
    // Parked ("Aparcar venta"): the sale stays a ticket of type A and the till goes on with another.
    Integer code= frame.ticketRow.getInteger("TICKET");
    frame.enterLineMode();
    AppContext2 base= CompanyCreationTest.context(year, true);
    AppContext2 till= (AppContext2)Proxy.newProxyInstance(AppContext2.class.getClassLoader(), new Class<?>[] { AppContext2.class },
      (proxy, method, args) -> method.getName().equals("getWindow") ? screen : method.invoke(base, args));
    // Opened from the till's list of parked tickets (UnTicket) and taken back to the till from its menu.
    TicketLookup document= (TicketLookup)new ReleaseMenuCatalog().create("FRM_UnTicket", till, new ManagementParams(year));
    document.ticketForm.load(code);
    assertEquals("A", document.ticketForm.type.getObject());
    document.recover();
    assertEquals(code, frame.ticketRow.getValue("TICKET"));
    assertEquals(new BigDecimal("18.15"), frame.total.getObject());
    assertEquals(code, settle(screen));
    assertEquals(List.of("T,18.15"), CompanyCreationTest.rows(year, "SELECT TIPO,TOTAL FROM TICKETS WHERE CODIGO=" + code));
  }

  @Test
  void aTillSetUpInItsWindowOpensAtThePointOfSaleWithItsSettings() throws Exception
  {
    AppContext2 context= CompanyCreationTest.context(year, true);
    BaseForm till= ((BaseFrame)new ReleaseMenuCatalog().create("FRM_CAJASPV", context, new AccountingParams(year))).currentForm();
    till.newRecord();
    DesktopStartTest.type((TextField)till.getRow().getField("ALMACEN"), 1);
    till.getRow().set("NOMBRE", "Mostrador");
    for (String code : new String[] { "IVASTIC", "VENSERIE", "PEDSERIE" })
      DesktopStartTest.type((TextField)till.getRow().getField(code), code.equals("IVASTIC") ? "T" : code.substring(0, 1));
    for (String code : new String[] { "CLIENTE", "FORTICKET", "FORVENALB" })
      DesktopStartTest.type((TextField)till.getRow().getField(code), 1);
    till.getRow().set("CAJASCOB", true);
    // The invoice format left empty: the till could not open without it.
    assertEquals("Formato de factura", assertThrows(ValidationException.class, till::save).getMessage());
    DesktopStartTest.type((TextField)till.getRow().getField("FORVENFAC"), 1);
    till.save();
    assertEquals(List.of("1,2,Mostrador,true,P"), CompanyCreationTest.rows(year, "SELECT ALMACEN,NUMERO,NOMBRE,CAJASCOB,PEDSERIE FROM CAJASPV WHERE NUMERO=2"));
    // The point of sale opened on it reads its settings (TPV_CAJA, as PosWindow asks for them).
    PosScreen screen= new PosScreen(context, new ManagementParams(year), 1, 2);
    assertEquals(1, screen.frame.forTicket);
    try (PreparedStatement ps= year.prepareStatement("CALL TPV_CAJA (?,?,?,?)")) {
      Object[] values= { 1, 2, screen.saleDate.getObject(), true };
      for (int i= 0; i < values.length; i++)
        ps.setObject(i + 1, values[i]);
      ResultSet rs= ps.executeQuery();
      rs.next();
      assertEquals("true,P", rs.getBoolean("CAJASCOB") + "," + rs.getString("PEDSERIE").trim());
    }
  }
}
