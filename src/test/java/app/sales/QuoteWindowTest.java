/*
 * Drives the quote window on one shared company year: quotes and lines are saved through its
 * forms, and then made into orders, delivery notes, jobs and copies through its dialogs. Setup
 * registers the window procedures, then inserts a customer, a supplier, a VAT table, a department
 * and series A once for all tests. Most tests build BudgetForm2 on the proxy context from
 * context(Connection), save a quote through savedQuote, run a dialog's onCalculate, and check the
 * resulting rows by SQL. Quotes from earlier tests stay in the year, so each test filters by its
 * own quote number, series or customer. Tests that need a display are skipped when headless; one
 * test drives the real desktop with Robot clicks and typing.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import lib.util.XDate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The quote window (menu FRM_PRESUPUESTOS) on a company year: a quote saved with a line through its
 * forms, a line saved while its typed article code is still in the field, and made into a sales order through the window's menu action (PRESUPUESTOS_MENU);
 * from the desktop, a line's tab clicked after its article is erased takes what is typed. */
class QuoteWindowTest
{
  private static Connection year;

  @BeforeAll
  static void companyYear() throws Exception
  {
    // As ProcedureRegistry2 registers them.
    bd4.jdbc.XDriver.addProcedure("FRM_PRESUPUESTOS", BudgetHeader.class);
    bd4.jdbc.XDriver.addProcedure("FRM_PRESUPLIN", BudgetLine.class);
    bd4.jdbc.XDriver.addProcedure("PRESUPUESTOS_MENU", QuoteMenu.class);
    year= CompanyCreationTest.year("GESTPRESWIN");
    try (Statement st= year.createStatement()) {
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',7,'OBRAS DEL NORTE SL')");
      // Customer 7 has currency 1, which gives the 1.000000 rate the saved quote is checked for,
      // and its pending totals start at zero.
      st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA,NCOPIASA,PDTSERV,PDTFACT,PAGOSPDT) VALUES (7,'C',1,1,0,0,0)");
      st.executeUpdate("INSERT INTO IVASREP (CODIGO,NOMBRE) VALUES ('R','VENTAS')");
      // Department OB takes VAT table R. The job test uses OB as its series, and the job's lines
      // are found by DEPARTAMENTO='OB'.
      st.executeUpdate("INSERT INTO DEPARTAMENTOS (CODIGO,NOMBRE,IVASERIE) VALUES ('OB','OBRAS','R')");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('P',9,'MONTAJES SUR SA')");
      // Supplier 9 has payment form 1, which the purchase order and delivery note are checked to
      // carry.
      st.executeUpdate("INSERT INTO PROVEEDORES (CODIGO,TIPO,MONEDA,FORMAPAGO) VALUES (9,'P',1,1)");
      // Series A is the quote series the tests save into.
      st.executeUpdate("INSERT INTO PRESUPSERIES (CODIGO,IVASERIE,NOMBRE) VALUES ('A','R','OBRAS')");
    }
  }

  @AfterAll
  static void close() throws Exception
  {
    year.close();
    CompanyCreationTest.main.close();
  }

  /** A main window on the year's connection that grants every permission and module and throws what it is handed. */
  static AppContext2 context(Connection year)
  {
    // One HiddenItems instance serves every call, so the window sees the same object each time.
    HiddenItems hidden= new HiddenItems();
    // Answers by method name only, so overloads of the same name get the same answer.
    InvocationHandler handler= (proxy, method, args) -> switch (method.getName()) {
      case "getConnection" -> year;
      case "getHiddenItems" -> hidden;
      case "hasPermission", "hasModule" -> Boolean.TRUE;
      // handleError rethrows what the window hands it, so errors reported through the context fail
      // the test.
      case "handleError" -> throw (Throwable) args[0];
      // Default methods of the interface run their own body. Any other method not named above gets
      // null.
      default -> method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : null;
    };
    // A dynamic proxy implements AppContext2 with no concrete main window; every call goes to the
    // handler.
    return (AppContext2) Proxy.newProxyInstance(AppContext2.class.getClassLoader(), new Class<?>[] { AppContext2.class }, handler);
  }

  /** A quote of customer 7 saved through the window's forms with one line of 2 units at 10; its number. */
  private static Integer savedQuote(BudgetForm2 window) throws Exception
  {
    // The header must be saved before a line is added, since the line belongs to the quote that
    // the save creates.
    BudgetForm header= window.mainPanel;
    header.newRecord();
    header.year.setObject(2026);
    header.series.setObject("A");
    header.customer.setObject(7);
    header.save();
    BudgetLineForm lines= window.headerPanel;
    // New line on the saved quote: 2 × 10 makes a total of 20.
    lines.newRecord();
    lines.descriptionField.setObject("MONTAJE");
    lines.unitsField.setObject(new BigDecimal("2"));
    lines.priceField.setObject(new BigDecimal("10"));
    lines.save();
    // The number is read after both saves, from the header's number field.
    return (Integer) header.number.getObject();
  }

  /** In FRM_PRESUPUESTOS opened from the desktop, a new line's article typed and erased, then a click on the line's
   * "Observaciones" tab: that tab is shown, and what is typed goes there (not to a field of a tab hidden). */
  @Test
  void aLinesTabClickedAfterItsArticleIsErasedTakesWhatIsTyped() throws Exception
  {
    // Needs real clicks and keystrokes, so it is skipped without a display.
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
    EmpresaMenu program= DesktopStartTest.started("GESTPRESWIN");
    try {
      BudgetForm2 window= DesktopStartTest.open(program, "FRM_PRESUPUESTOS", BudgetForm2.class);
      BudgetLineForm lines= window.headerPanel;
      // Finds the tabbed pane holding the line's article field, which is the one holding the
      // line's tabs.
      JTabbedPane tabs= DesktopStartTest.onEdt(() -> {
        window.mainPanel.newRecord();
        window.mainPanel.year.setObject(2026);
        window.mainPanel.series.setObject("A");
        window.mainPanel.customer.setObject(7);
        window.mainPanel.save();
        return (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, lines.articleField);
      });
      // The pane around the line tabs is clicked on its second tab, so the line form is showing.
      // getLocationOnScreen needs a shown component for the clicks that follow.
      clicked(SwingUtilities.getAncestorOfClass(JTabbedPane.class, tabs), 1);
      // invokeAndWait lets the new line exist before its article field is clicked.
      EventQueue.invokeAndWait(window.newButton::doClick);
      clicked(lines.articleField, -1);
      // X then a backspace leaves the article field empty again after it was typed in.
      RatioSummaryTest.type("X\b");
      // The second of the line's tabs, which the assertion names as Observaciones.
      clicked(tabs, 1);
      RatioSummaryTest.type("nota");
      // Both the selected tab's title and the field's content are read on the event thread, so the
      // tab shown and the place the typing went are checked together.
      assertEquals("Observaciones: nota", DesktopStartTest.onEdt(() -> tabs.getTitleAt(tabs.getSelectedIndex()) + ": " + lines.observationsField.getObject()));
    } finally {
      DesktopStartTest.close(program);
    }
  }

  /** A real click on the component, in the middle of its tab of that index (of its top left corner for -1). */
  private static void clicked(java.awt.Component c, int tab) throws Exception
  {
    // Screen coordinates are computed on the event thread, where component geometry is read.
    Point at= DesktopStartTest.onEdt(() -> {
      // For −1 an 8 × 8 box at the origin is used, so the click lands 4 pixels right and down from
      // the top left. For a tab, e.g. a component at screen (100, 200) and tab bounds x 10, y 0,
      // 80 × 20, the click is at (150, 210).
      Rectangle r= tab < 0 ? new Rectangle(8, 8) : ((JTabbedPane) c).getBoundsAt(tab);
      Point p= c.getLocationOnScreen();
      return new Point(p.x + r.x + r.width / 2, p.y + r.y + r.height / 2);
    });
    Robot robot= new Robot();
    robot.mouseMove(at.x, at.y);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    // waitForIdle waits for the events the click raised; the further 200 ms pause gives focus
    // changes time before the next step.
    robot.waitForIdle();
    Thread.sleep(200);
  }

  @Test
  void quoteWithOneLineIsSaved() throws Exception
  {
    // Built directly rather than from the desktop, on the proxy context, so this test needs no
    // display.
    BudgetForm2 window= new BudgetForm2(context(year), new ManagementParams(year));
    Integer number= savedQuote(window);
    // Rows come back comma-joined. Situation 0, rate 1.000000 from currency 1, total 2 × 10 =
    // 20.00, and the line's name and 2.000 units.
    assertEquals(List.of("7,0,1.000000,20.00,MONTAJE,2.000"), CompanyCreationTest.rows(year,
      "SELECT CLIENTE,SITUACION,CAMBIO,TOTAL,L.NOMBRE,L.UNIDADES FROM PRESUPUESTOS,PRESUPLIN L WHERE ANYO=2026 AND SERIE='A' AND NUMERO="
        + number + " AND L.ANYO=ANYO AND L.SERIE=SERIE AND L.NUMERO=NUMERO"));
    // The line's amount is in the quote's total, shown on the header as stored.
    assertEquals(0, new BigDecimal("20").compareTo(window.mainPanel.total.getDecimal()));
    // Refreshing the header's total after the line's save leaves no unsaved change on the header.
    assertFalse(window.mainPanel.isModified());
  }

  /** The form's record deleted through the window's Borrar, the window's question answered "S\u00ed". */
  static void deletedThroughBorrar(BaseFrame window, BaseForm form) throws Exception
  {
    // Borrar acts on the current screen, so the form whose record is deleted is made current
    // first.
    window.setCurrentScreen(form);
    // invokeLater, not invokeAndWait, because the click raises the question, and this thread must
    // find and answer it.
    EventQueue.invokeLater(window.deleteButton::doClick);
    javax.swing.JOptionPane question= DesktopStartTest.find(javax.swing.JOptionPane.class);
    // Setting the option pane's value to Sí answers and closes the question.
    EventQueue.invokeAndWait(() -> question.setValue("S\u00ed"));
    // An empty task waits until the events queued before it, the deletion among them, have run.
    EventQueue.invokeAndWait(() -> { });
  }

  @Test
  void aDeletedLineLeavesTheHeaderItsTotalAsStored() throws Exception
  {
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
    BudgetForm2 window= new BudgetForm2(context(year), new ManagementParams(year));
    Integer number= savedQuote(window);
    BudgetLineForm lines= window.headerPanel;
    lines.newRecord();
    lines.descriptionField.setObject("PORTES");
    lines.unitsField.setObject(BigDecimal.ONE);
    lines.priceField.setObject(new BigDecimal("7.20"));
    lines.save();
    // The PORTES line of 1 × 7.20 raised the total to 27.20; deleting it through Borrar must bring
    // the header back to 20.
    deletedThroughBorrar(window, lines);
    assertEquals(0, new BigDecimal("20").compareTo(window.mainPanel.total.getDecimal()));
    // A header field changed and saved afterwards keeps the total of the lines that are left.
    window.mainPanel.getRow().set("REFERENCIA", "OBRA NORTE");
    // The stored total must be 20.00 after this save, not the 27.20 of the deleted line.
    window.mainPanel.save();
    assertEquals(List.of("20.00"), CompanyCreationTest.rows(year, "SELECT TOTAL FROM PRESUPUESTOS WHERE ANYO=2026 AND SERIE='A' AND NUMERO=" + number));
  }

  @Test
  void aLineTypedWithOnlyItsArticleCodeTakesTheArticlesName() throws Exception
  {
    // Built on the proxy context without a display.
    BudgetForm2 window= new BudgetForm2(context(year), new ManagementParams(year));
    Integer number= savedQuote(window);
    BudgetLineForm lines= window.headerPanel;
    lines.newRecord();
    // The code typed in the article field and Guardar pressed at once: the tool bar's button takes no focus.
    for (FocusListener l : lines.articleField.getFocusListeners())
      l.focusGained(new FocusEvent(lines.articleField, FocusEvent.FOCUS_GAINED));
    // setText puts the code in without a focus loss, so the save has to take the code still being
    // edited in the field.
    lines.articleField.setText("1");
    lines.unitsField.setObject(new BigDecimal("3"));
    // Only the code and 3 units were given, so the name comes from article 1.
    lines.save();
    // The saved row shows code 1 with the name Artículo.
    assertEquals(List.of("1,Art\u00edculo"), CompanyCreationTest.rows(year,
      "SELECT ARTICULO,NOMBRE FROM PRESUPLIN WHERE ANYO=2026 AND SERIE='A' AND NUMERO=" + number + " AND ARTICULO='1'"));
  }

  @Test
  void aCustomerWithoutACommissionLineOfItsOwnTakesItsRepresentativesRate() throws Exception
  {
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
    // Registers the database procedures that the dialogs used below call.
    DatabaseServer.registerProcedures();
    // Representative 3 at 5 %, with a line of 4 % for customer 7 only; customer 8 typed on its card with representative 3.
    RepCommissionDialogTest.typedLine(RepCommissionDialogTest.typed(year, 3, "ANA RUIZ", "5"), 7, "4");
    CustomerCardTest.typed(year, 8, "REFORMAS BETA SL", 3);
    // Only the header form of a fresh window is needed here.
    BudgetForm header= new BudgetForm2(context(year), new ManagementParams(year)).mainPanel;
    header.newRecord();
    header.year.setObject(2026);
    header.series.setObject("A");
    // The customer is typed through the field, not set, so the field's own handling brings in the
    // customer's representative and rate.
    DesktopStartTest.type(header.customer, 8);
    header.save();
    // Representative 3 at its general 5.00, because the 4 % line is for customer 7 only.
    assertEquals(List.of("3,5.00"), CompanyCreationTest.rows(year, "SELECT REPRESENTANTE,COMISION FROM PRESUPUESTOS WHERE CLIENTE=8"));
  }

  /** A quote typed Fecha, then Cliente, takes the rate on that date of the currency that the customer brings. */
  @Test
  void aQuoteTypedDateThenCustomerTakesTheRateOfItsCustomersCurrency() throws Exception
  {
    try (Statement st= year.createStatement()) {
      st.executeUpdate("INSERT INTO MONEDAS (CODIGO,NOMBRE) VALUES (2,'DOLAR USA')");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',15,'IMPORTACIONES USA SL')");
      st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA) VALUES (15,'C',2)");
    }
    // Currency 2 has a rate of 2 from 2024-01-01. The quote is dated 2024-04-20, after it, so that
    // rate applies.
    try (java.sql.PreparedStatement ps= year.prepareStatement("INSERT INTO CAMBIOS (MONEDA,FECHA,CAMBIO) VALUES (2,?,2)")) {
      ps.setObject(1, new XDate(20240101));
      ps.executeUpdate();
    }
    BudgetForm header= new BudgetForm2(context(year), new ManagementParams(year)).mainPanel;
    header.newRecord();
    header.year.setObject(2024);
    header.series.setObject("A");
    // The date is typed before the customer, in the order the test's name gives; the year is 2024
    // to match the date.
    DesktopStartTest.type((javax.swing.text.JTextComponent) header.getRow().getField("FECHA"), new XDate(20240420));
    DesktopStartTest.type(header.customer, 15);
    header.save();
    // The stored rate 2.000000 is currency 2's rate on that date.
    assertEquals(List.of("2.000000"), CompanyCreationTest.rows(year, "SELECT CAMBIO FROM PRESUPUESTOS WHERE CLIENTE=15"));
  }

  @Test
  void quotePrintsWithTheNewYearsFormat() throws Exception
  {
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
    // The customer of this class is inserted with no VAT flags; a card gives them.
    CompanyCreationTest.execute(year, "UPDATE CLIENTES SET IVA=TRUE,REQUIV=FALSE WHERE CODIGO=7 AND IVA=NULL");
    Integer number= savedQuote(new BudgetForm2(context(year), new ManagementParams(year)));
    // The report is built on the shared CompanyCreationTest context rather than this class's
    // proxy.
    ReportJob job= (ReportJob) new ReleaseMenuCatalog().create("INF_PRESUPUESTOSFICHAS", CompanyCreationTest.context(year, true),
      new ManagementParams(year));
    DataRow params= new DataRow("ANYO", "SERIE", "NUMERO", "FORMATO", "NUMCOPIAS", "VALORAR");
    for (Object[] value : new Object[][] { { "ANYO", 2026 }, { "SERIE", "A" }, { "NUMERO", number }, { "FORMATO", 1 }, { "NUMCOPIAS", 0 },
      { "VALORAR", Boolean.TRUE } })
      params.set((String) value[0], value[1]);
    JobRunner runner= new JobRunner(job, params);
    ReportTemplate document= job.createDocument();
    List<ReportPage[]> pages= runner.collectPages(null, document.render(runner.getPageArea(), year, params));
    // The PDF goes to a new file in the default temp directory.
    String text= String.join("\n", CompanyCreationTest.pdfPages(runner, pages, java.io.File.createTempFile("presupuesto", ".pdf")));
    assertTrue(text.contains("OBRAS DEL NORTE SL") && text.contains("2026-A." + number) && text.contains("MONTAJE"), text);
  }

  @Test
  void quoteIsMadeIntoASalesOrder() throws Exception
  {
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
    BudgetForm2 window= new BudgetForm2(context(year), new ManagementParams(year));
    Integer number= savedQuote(window);
    // The dialog is built on the window, whose current quote it converts. onCalculate runs the
    // conversion with the values set, without the dialog being shown.
    SalesOrderForm dialog= new SalesOrderForm(window);
    dialog.year.setObject(2026);
    dialog.series.setObject("P");
    dialog.date.setObject(new XDate(20260320));
    dialog.onCalculate();
    // The order points back to its quote through PRESANYO, PRESSERIE and PRESNUMERO, and carries
    // the 20.00 total and the copied line.
    assertEquals(List.of("7,2026,A," + number + ",20.00,MONTAJE,2.000"), CompanyCreationTest.rows(year,
      "SELECT CLIENTE,PRESANYO,PRESSERIE,PRESNUMERO,TOTPEDIDO,L.NOMBRE,L.UNIDADES FROM VENPEDIDOS,VENPEDLIN L"
        + " WHERE ANYO=2026 AND SERIE='P' AND L.ANYO=ANYO AND L.SERIE=SERIE AND L.NUMERO=NUMERO"));
  }

  @Test
  void quoteIsMadeIntoASalesDeliveryNote() throws Exception
  {
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
    BudgetForm2 window= new BudgetForm2(context(year), new ManagementParams(year));
    Integer number= savedQuote(window);
    SalesDeliveryForm dialog= new SalesDeliveryForm(window);
    dialog.year.setObject(2026);
    dialog.series.setObject("V");
    dialog.date.setObject(new XDate(20260321));
    dialog.onCalculate();
    // The delivery note also puts its line in warehouse 1.
    assertEquals(List.of("7,2026,A," + number + ",20.00,MONTAJE,2.000,1"), CompanyCreationTest.rows(year,
      "SELECT CLIENTE,PRESANYO,PRESSERIE,PRESNUMERO,TOTALBARAN,L.NOMBRE,L.UNIDADES,L.ALMACEN FROM VENALBARANES,VENALBLIN L"
        + " WHERE ANYO=2026 AND SERIE='V' AND L.ANYO=ANYO AND L.SERIE=SERIE AND L.NUMERO=NUMERO"));
  }

  @Test
  void quoteLinesAreOrderedFromASupplier() throws Exception
  {
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
    BudgetForm2 window= new BudgetForm2(context(year), new ManagementParams(year));
    Integer number= savedQuote(window);
    PurchaseOrderForm dialog= new PurchaseOrderForm(window);
    dialog.year.setObject(2026);
    dialog.series.setObject("P");
    dialog.date.setObject(new XDate(20260322));
    // The order's payment form 1 is checked below and comes from supplier 9's row.
    dialog.supplier.setObject(9);
    dialog.onCalculate();
    assertEquals(List.of("9,1,2026,A," + number + ",MONTAJE,2.000"), CompanyCreationTest.rows(year,
      "SELECT PROVEEDOR,FORMAPAGO,PRESANYO,PRESSERIE,PRESNUMERO,L.NOMBRE,L.UNIDADES FROM COMPEDIDOS,COMPEDLIN L"
        + " WHERE ANYO=2026 AND SERIE='P' AND L.ANYO=ANYO AND L.SERIE=SERIE AND L.NUMERO=NUMERO"));
    // The order opens in its window (openForm("COMPEDIDOS", key)), which shows the quote that it comes from.
    PurchaseOrderWindow orders= (PurchaseOrderWindow) new ReleaseMenuCatalog().create("FRM_COMPEDIDOS", context(year), new ManagementParams(year));
    // The new order's number is read from series P, and the dialog's documentKey builds the key
    // that the purchase window opens.
    orders.onRecord(dialog.documentKey(Integer.valueOf(CompanyCreationTest.rows(year, "SELECT NUMERO FROM COMPEDIDOS WHERE SERIE='P'").get(0))));
    // The field is inside the window's component tree, so the quote's number is actually on the
    // window.
    assertTrue(javax.swing.SwingUtilities.isDescendingFrom(orders.purchaseHeader.advanceNumber, orders));
    // The order shows the number of the quote it came from.
    assertEquals(number, orders.purchaseHeader.advanceNumber.getObject());
  }

  @Test
  void theSupplierTypedInTheQuotesPurchaseDialogsShowsItsName() throws Exception
  {
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
    BudgetForm2 window= new BudgetForm2(context(year), new ManagementParams(year));
    savedQuote(window);
    // The item is picked by its label from the header's menu; the dialog it opens is then looked
    // up.
    DesktopStartTest.chooseFromMenu(window.mainPanel::showMenu, "Generar pedido de compra");
    PurchaseOrderForm order= DesktopStartTest.find(PurchaseOrderForm.class);
    typedSupplierShowsItsName(order.supplier, order.supplierName);
    DesktopStartTest.chooseFromMenu(window.mainPanel::showMenu, "Generar albar\u00e1n de compra");
    PurchaseDeliveryForm delivery= DesktopStartTest.find(PurchaseDeliveryForm.class);
    typedSupplierShowsItsName(delivery.supplier, delivery.supplierName);
  }

  /** Supplier 9 typed and left shows its name (a contact's, from CONTACTOS); an unknown code is reported. The dialog is closed. */
  private static void typedSupplierShowsItsName(TextField supplier, TextField name) throws Exception
  {
    try {
      // invokeLater so that an error pane raised by typing cannot block this thread.
      EventQueue.invokeLater(() -> DesktopStartTest.type(supplier, 9));
      assertEquals("MONTAJES SUR SA", DesktopStartTest.onEdt(name::getText));
      // 99 is no supplier code, so leaving the field reports it.
      EventQueue.invokeLater(() -> DesktopStartTest.type(supplier, 99));
      assertEquals("No se ha encontrado: Proveedor", DesktopStartTest.find(javax.swing.JOptionPane.class).getMessage());
    } finally {
      // Every open JDialog, the error pane's included, is disposed and waited for, so the next
      // dialog starts with none left over.
      EventQueue.invokeAndWait(() -> {
        for (java.awt.Window w : java.awt.Window.getWindows()) if (w instanceof javax.swing.JDialog) w.dispose();
      });
    }
  }

  @Test
  void quoteIsMadeIntoAJob() throws Exception
  {
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
    BudgetForm2 window= new BudgetForm2(context(year), new ManagementParams(year));
    Integer number= savedQuote(window);
    // The job is made from the quote's lines as materials.
    JobForm dialog= new JobForm(window);
    dialog.year.setObject(2026);
    dialog.series.setObject("OB");
    dialog.date.setObject(new XDate(20260323));
    // The materials' warehouse 1 is checked on TRABAMAT's ALMACEN.
    dialog.warehouse.setObject(1);
    dialog.onCalculate();
    // A job in study that takes materials is in progress.
    assertEquals(List.of("7,1,2026,A," + number + ",MONTAJE,2.000,1"), CompanyCreationTest.rows(year,
      "SELECT CLIENTE,SITUACION,PRESANYO,PRESSERIE,PRESNUMERO,M.NOMBRE,M.UNIDADES,M.ALMACEN FROM TRABAJOS,TRABAMAT M"
        + " WHERE ANYO=2026 AND DEPARTAMENTO='OB' AND M.ANYO=ANYO AND M.DEPARTAMENTO=DEPARTAMENTO AND M.NUMERO=NUMERO"));
  }

  @Test
  void quoteProfitReportPrintsItsLinesAndTotal() throws Exception
  {
    // Saved on the proxy context without a display.
    BudgetForm2 window= new BudgetForm2(context(year), new ManagementParams(year));
    Integer number= savedQuote(window);
    // As the quote's menu item "Informe de beneficios del presupuesto" hands it to printReport("BeneficiosPresupuesto").
    DataRow quote= new DataRow("ANYO", "SERIE", "NUMERO", "FECHA", "CLIENTE", "NOMBRE");
    // Only the fields the report is handed are set; FECHA stays empty.
    quote.set("ANYO", 2026);
    quote.set("SERIE", "A");
    quote.set("NUMERO", number);
    quote.set("CLIENTE", 7);
    quote.set("NOMBRE", "OBRAS DEL NORTE SL");
    // Built with the context alone, without management parameters.
    ReportJob report= (ReportJob) new ReleaseMenuCatalog().create("INF_BeneficiosPresupuesto", context(year));
    // Only the first page's text is checked.
    String page= CompanyCreationTest.pdfPages(report, quote, year, java.nio.file.Files.createTempFile("beneficios", ".pdf").toFile()).get(0);
    assertTrue(page.contains("OBRAS DEL NORTE SL") && page.contains("MONTAJE") && page.contains("Total"), page);
    // The 2 × 10 total, printed with a decimal comma.
    assertTrue(page.contains("20,00"), page);
  }

  @Test
  void quoteIsDuplicatedInStudy() throws Exception
  {
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
    BudgetForm2 window= new BudgetForm2(context(year), new ManagementParams(year));
    Integer number= savedQuote(window);
    // The original is put in situation 2 first, so the copy's situation 0 shows that it starts
    // over in study.
    CompanyCreationTest.execute(year, "UPDATE PRESUPUESTOS SET SITUACION='2' WHERE ANYO=2026 AND SERIE='A' AND NUMERO=?", number);
    // The duplicate goes to series A on the date set. It is expected to take the next number,
    // number + 1, with the original's total and line.
    DuplicateBudgetForm dialog= new DuplicateBudgetForm(window);
    dialog.year.setObject(2026);
    dialog.series.setObject("A");
    dialog.date.setObject(new XDate(20260324));
    dialog.onCalculate();
    assertEquals(List.of("7,0,20.00,MONTAJE,2.000"), CompanyCreationTest.rows(year,
      "SELECT CLIENTE,SITUACION,TOTAL,L.NOMBRE,L.UNIDADES FROM PRESUPUESTOS,PRESUPLIN L WHERE ANYO=2026 AND SERIE='A' AND NUMERO="
        + (number + 1) + " AND L.ANYO=ANYO AND L.SERIE=SERIE AND L.NUMERO=NUMERO"));
  }

  @Test
  void quoteLinesComeInASupplierDeliveryNote() throws Exception
  {
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
    BudgetForm2 window= new BudgetForm2(context(year), new ManagementParams(year));
    Integer number= savedQuote(window);
    // Year and series are not set; the note is keyed by supplier, date and the supplier's own
    // number.
    PurchaseDeliveryForm dialog= new PurchaseDeliveryForm(window);
    dialog.date.setObject(new XDate(20260325));
    dialog.supplier.setObject(9);
    // The supplier's delivery number is text, and with the supplier and date it finds the note's
    // lines.
    dialog.number.setObject("AL-77");
    dialog.warehouse.setObject(1);
    dialog.onCalculate();
    // Payment form 1 comes from supplier 9, and the line goes to warehouse 1 with the quote's 2
    // units.
    assertEquals(List.of("1,2026,A," + number + ",MONTAJE,2.000,1"), CompanyCreationTest.rows(year,
      "SELECT FORMAPAGO,PRESANYO,PRESSERIE,PRESNUMERO,L.NOMBRE,L.UNIDADES,L.ALMACEN FROM COMALBARANES,COMALBLIN L"
        + " WHERE PROVEEDOR=9 AND NUMERO='AL-77' AND L.PROVEEDOR=PROVEEDOR AND L.FECHA=FECHA AND L.NUMERO=NUMERO"));
  }
}
