/*
 * The order-taking frame: it holds the order header and order line screens, the toolbar buttons
 * and a popup menu whose items print the order, finalise it, browse tickets, open customer
 * maintenance, recalculate canons, open the cash drawer and run a cash count. Finalising checks
 * the order, lets the user choose a checkout mode and hands over to the ticket dialog or the
 * delivery-note dialog; both read the order through this window's order field and are created once
 * and reused. As a DisplayHost it exposes the order's data to the customer display, which is
 * repainted after each screen change. Given a fixed number, the window starts maximised and
 * refuses to close while the order screen is shown.
 */
package app.sales;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.beans.PropertyVetoException;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.UIManager;

import lib.util.XDate;
import lib.util.XTime;

public class ComandaWindow extends BaseFrame implements DisplayHost
{

  final ManagementParams params;

  /**
   * When set, the window is not closable, starts cleared and maximised, and tryClose refuses while
   * the order screen is shown.
   */
  final Integer number;
  final Integer extraId;

  /**
   * Both dialogs and the DisplayHost methods read and reset the order through these two screens.
   */
  OrderForm order;
  OrderLineForm line;

  /**
   * The two checkout dialogs are built on first use and reused for later orders.
   */
  private ComandaFinalizarDialog finishDialog;
  private ComandaAbonoDialog abonoDialog;

  private PopupMenu popupMenu;
  private PopupMenu checkout;
  private CashCountDialog cashCountWindow;

  CustomerDisplay customerDisplay;
  ScaleClient scaleClient;

  /**
   * Both buttons start disabled; the menu mirrors finishButton's enabled state for its finalise
   * item.
   */
  ToolButton2 printButton, finishButton;

  JPanel mainPanel, leftPanel, rightPanel;

  ScrollArea leftScrollPane, rightScrollPane;
  SplitPane splitPane;

  boolean tactile;

  NumericKeypad keypad;

  Dimension articleSize;

  ArrayList familyPanels = new ArrayList();

  public ComandaWindow(AppContext2 context, ManagementParams params) 
  {
    // Without a number or extra id, the window is an ordinary closable one.
    this(context, params, null, null);
  }

  public ComandaWindow(AppContext2 context, ManagementParams params, Integer number, Integer extraId) 
  {
    super(context);
    setRememberBounds(true);
    this.params = params;
    this.number = number;
    this.extraId = extraId;
    setResizable(true);
    setMenuEnabled(true);

    // The buttons exist before the forms are constructed from this window.
    initButtons();

    order = new OrderForm(this);
    line = new OrderLineForm(this);

    order.showScreen();

    // Runs clear to show a fresh order, then maximises after a delay; a vetoed maximise is shown
    // as an error.
    if (number != null) {
      setClosable(false);
      clear();
      UiUtil.runLater(2, () -> {
        try {
          setMaximum(true);
        }
        catch (PropertyVetoException e) {
          showError(e);
        }
      });
    }
  }

  /**
   * Lists orders keyed by warehouse, zone and table, joining COMANZONAS on warehouse and zone
   * number to show the zone name.
   */
  public static TableDefinition createComandasTable(AppContext2 context) 
  {
    String fields = "ALMACEN,ZONA,MESA";
    TableDefinition table = new TableDefinition(context, "Comandas", "COMANDAS", fields, 1);
    table.addColumn("ZONA", "", 2, fields);
    table.addJoin("ALMACEN,ZONA", "ALMACEN,NUMERO", "COMANZONAS Z");
    table.addColumn("Z.NOMBRE", "Zona", 30);
    table.addColumn("MESA", " Mesa ", 3, fields);
    return table;
  }

  /**
   *  Instantiate the toolbar buttons.
   */
  final void initButtons() 
  {
    printButton = new ToolButton2("Comanda", Icons.PRINT, false);
    printButton.setFocusable(false);
    printButton.setEnabled(false);
    printButton.addActionListener(event -> printTo("Impresora"));

    finishButton = new ToolButton2("Finalizar", Icons.ACCEPT, false);
    finishButton.setFocusable(false);
    finishButton.setEnabled(false);
    finishButton.addActionListener(event -> runCommand(this::finalizeOrder));
  }

  /**
   *  Enable or disable the components of both scroll panels.
   */
  final void setPanelsEnabled(boolean enabled) 
  {
    // The scroll panes exist only in the family-tab layout; only the left one is checked, so both
    // are expected to be created together.
    if (leftScrollPane != null) {
      setPanelEnabled(leftScrollPane, enabled);
      setPanelEnabled(rightScrollPane, enabled);
    }
  }

  private void setPanelEnabled(ScrollArea panel, boolean enabled) 
  {
    // Only the direct children of the panel shown in the viewport are enabled or disabled.
    Component[] components =
        ((JPanel)panel.getViewport().getView()).getComponents();
    for (Component component: components)
      component.setEnabled(enabled);
  }

  /**
   * Close the form, disconnecting the scale and hiding the customer display.
   */
  @Override
  public boolean tryClose()
  {
    // Closing is refused while the order screen is shown and a fixed
    // number was given
    if (getCurrentScreen() == order && number != null)
      return false;

    // The scale is disconnected and the customer display hidden only when the parent actually
    // closed the window.
    boolean closed = super.tryClose();
    if (closed) {
      scaleClient.disconnect();
      if (customerDisplay != null)
        customerDisplay.setVisible(false);
    }
    return closed;
  }

  // ==================================================================
  // Management of menu actions
  // ==================================================================

  /**
   * Display the form menu.
   */
  @Override
  public void showMenu()
    throws ValidationException, EOFException, FileNotFoundException,
        InterruptedIOException, SocketException
  {
    // Built once; each label is also the key onMenuAction compares, so wording changes must be
    // made in both places.
    if (popupMenu == null) {
      popupMenu = new PopupMenu(getWindow(), "Comandas");
      popupMenu.addItem("Imprimir la comanda");
      popupMenu.addItem("Finalizar la comanda");
      popupMenu.addItem("Consultar tickets");
      popupMenu.addItem("Mantenimiento de clientes");
      popupMenu.addItem("Recalcular cánones");
      popupMenu.addItem("Abrir el cajón portamonedas");
      popupMenu.addItem("Arqueo de caja");
    }

    popupMenu.setItemEnabled("Finalizar la comanda", finishButton.isEnabled());
    // Recalculating canons is offered only while the line screen is shown.
    popupMenu.setItemEnabled("Recalcular cánones", getCurrentScreen() == line);
    popupMenu.setLargeButtons(isActive());

    // A choice that matches no label, such as a cancelled menu, does nothing.
    onMenuAction(popupMenu.choose());
  }

  /**
   * Process the action of the menu elements.
   *
   * @param  option Selected menu item option.
   */
  private void onMenuAction(Object option)
    throws ValidationException, EOFException, FileNotFoundException,
        InterruptedIOException, SocketException
  {
    if ("Imprimir la comanda".equals(option)) {
      printTo("Impresora");
    }
    else if ("Finalizar la comanda".equals(option)) {
      finalizeOrder();
    }
    else if ("Consultar tickets".equals(option)) {
      showTickets();
    }
    else if ("Mantenimiento de clientes".equals(option)) {
      showClients();
    }
    else if ("Recalcular cánones".equals(option)) {
      recalculateCanons();
    }
    else if ("Abrir el cajón portamonedas".equals(option)) {
      openCashDrawer();
    }
    else if ("Arqueo de caja".equals(option)) {
      showCashCount();
    }
  }

  private void showTickets()
  {
    // Tickets of type T are searched for the order's date, warehouse and register.
    DataRow filters =
        new DataRow("FECHA", "ALMACEN", "CAJA", "TIPO", "NUMERO", "CODIGO");
    filters.set("FECHA", order.date.getObject());
    filters.set("ALMACEN", order.warehouse.getObject());
    filters.set("CAJA", order.number.getObject());
    filters.set("TIPO", "T");
    filters.set("NUMERO", Integer.MAX_VALUE);
    AppContext2 context = getWindow();
    TableDefinition table = context.getTableDefinition("TicketsDiaTipo");
    table.search("NUMERO", filters, true);
    DataRow row = table.getSelectedRow();
    // The ticket form opens only if the search was accepted and a row was selected.
    if (table.isAccepted() && row != null)
      context.openForm("UnTicket", row);
  }

  private void showClients()
  {
    DataRow filters = new DataRow("CODIGO");
    filters.set("CODIGO", order.customer.getObject());
    getWindow().openForm("CLIENTES", filters);
  }

  private void recalculateCanons()
    throws ValidationException, EOFException, FileNotFoundException,
        InterruptedIOException, SocketException
  {
    if (!Dialogs.confirm(this, getTitle(), "¿Desea recalcular los cánones de "
        + "la comanda?", "Sí", "No", Dialogs.QUESTION))
      return;

    // Runs the CANONES action of FRM_COMANLIN for the current warehouse, zone and table;
    // afterwards the lines are reloaded and the customer display repainted.
    run(() -> {
      try (PreparedStatement s = getConnection().prepareStatement(
          "CALL FRM_COMANLIN ('CANONES',?,?,?)")) {
        int i = 1;
        s.setObject(i++, order.warehouse.getObject());
        s.setObject(i++, order.zone.getObject());
        s.setObject(i++, order.table.getObject());
        s.executeUpdate();
      }
    });

    line.getTable().reload();
    repaintLater();
  }

  private void openCashDrawer()
  {
    // Without a cash printer, nothing happens.
    String printer = order.cashPrinter;
    if (printer != null) {
      Printing.preparePrinter(this, printer);
      Printing.openDrawer(printer);
    }
  }

  private void showCashCount()
  {
    // The cash-count dialog is built once; an accepted count resets the date field's highlight
    // through setTotalTextColor(false).
    if (cashCountWindow == null) {
      int generalValue = params.getGeneralIntValue();
      cashCountWindow = new CashCountDialog(this, generalValue, "Comandas");
    }
    cashCountWindow.onOpen();
    if (cashCountWindow.isAccepted())
      setTotalTextColor(false);
  }

  // ==================================================================
  // Ticket management, checkout, order finalization
  // ==================================================================

  /**
   * Print the order on screen.
   */
  @Override
  public void print() 
  {
    printTo("Pantalla");
  }

  /**
   * Command generation and printing
   *
   * @param destination Print mode: Screen, Printer, ...
   */
  private void printTo(String destination) 
  {
    // A modified or blocked order is skipped silently, so unsaved lines are never printed.
    if (order.isModified() || order.isBlocked())
      return;

    if (!line.getTable().hasRows()) {
      showMessage("La comanda está vacía.");
      return;
    }

    // The report is keyed by warehouse, register (the order number), zone and table, with the
    // order's ticket format.
    DataRow params = new DataRow("ALMACEN", "CAJA", "ZONA", "MESA", "FORMATO");
    params.set("ALMACEN", order.warehouse.getObject());
    params.set("CAJA", order.number.getObject());
    params.set("ZONA", order.zone.getObject());
    params.set("MESA", order.table.getObject());
    params.set("FORMATO", order.ticketForm);
    try{
      String printer = order.ticketPrinter;
      ReportJob job = getWindow().getReport("COMANDAS");
      job.setMode(printer);
      job.setDestination(destination);
      job.setKeepOpen(false);
      job.setShowPreview(false);
      // The printer is prepared only for printer output and only when a ticket printer is set.
      if (destination.equals("Impresora") && printer != null)
        Printing.preparePrinter(this, printer);
      job.execute(params);
    }
    catch (AssertionError | Exception e) {
      showError(e);
    }
  }

  /**
   * Print a finished ticket on the cash printer, or on the ticket printer
   * if there is no cash printer.
   * @param context Working context.
   * @param ticketNumber Ticket number to print.
   */
  void printTicket(AppContext2 context, Integer ticketNumber)
  {
    try {
      // Prefers the cash printer and falls back to the ticket printer.
      String printer = order.cashPrinter;
      if (printer == null)
        printer = order.ticketPrinter;

      DataRow params = new DataRow("CODIGO", "FORMATO", "VALORAR");
      params.set("CODIGO", ticketNumber);
      params.set("FORMATO", order.ticketForm);
      params.set("VALORAR", true);

      ReportJob job = getWindow().getReport("TpvTickets");

      job.setMode(printer);
      job.setDestination("Impresora");
      job.setKeepOpen(false);
      job.setShowPreview(false);
      // A row count of one limits the report to the single ticket given by its code.
      job.setRowCount(1);
      if (printer != null)
        Printing.preparePrinter(this, printer);
      job.execute(params);
    }
    catch (Exception | AssertionError e) {
      showError(e);
    }
  }

  /**
   * Management of the checkout and the direct ticket or delivery note.
   */
  private void finalizeOrder()
  {
    // The same guards as printTo: the order must be saved, unblocked and not empty.
    if (order.isModified() || order.isBlocked())
      return;

    if (!line.getTable().hasRows()) {
      showMessage("La comanda está vacía.");
      return;
    }

    final String cashTicket = "Ticket directo - efectivo";
    final String cardTicket = "Ticket directo - tarjeta";
    final String mixedTicket = "Ticket - efectivo / tarjeta";
    final String deliveryNote = "Albarán";

    // The checkout choices are built once; their labels are compared with the selected option
    // below.
    if (checkout == null) {
      checkout = new CheckoutDialog(this, "comanda");
      checkout.addItem(cashTicket);
      checkout.addItem(cardTicket);
      checkout.addItem(mixedTicket);
      checkout.addItem(deliveryNote);
    }

    checkout.setLargeButtons(isActive());
    // Card tickets need a preset card bank on the order, and delivery notes need an order series.
    checkout.setItemEnabled(cardTicket, order.cardBank != null);
    checkout.setItemEnabled(deliveryNote, order.series != null);

    Object option = checkout.choose();
    if (cashTicket.equals(option) || cardTicket.equals(option) ||
        mixedTicket.equals(option)) {
      if (finishDialog == null)
        finishDialog = new ComandaFinalizarDialog(this);
      // Only the card option presets the card bank. Cash and card tickets are saved at once
      // without showing the dialog; a mixed ticket opens it so the amounts can be entered.
      finishDialog.loadFromOrder(cardTicket.equals(option));
      if(cashTicket.equals(option) || cardTicket.equals(option))
        finishDialog.confirmAndSave();
      else if(mixedTicket.equals(option)) 
        finishDialog.onOpen();
      else
        throw new AssertionError();
    }
    else if (deliveryNote.equals(option)) {
      if (abonoDialog == null)
        abonoDialog = new ComandaAbonoDialog(this);
      abonoDialog.onOpen();
    }
    else {
      // The only other expected result is null, when the checkout is cancelled.
      assert option == null;
    }
  }

  /**
   * The keypad shown beside the families of a touch register (null otherwise).
   */
  final NumericKeypad getKeypadPanel()
  {
    return keypad;
  }

  /**
   * Whether the family tabs stand beside the order (the split view).
   */
  final boolean hasFamilyTabs()
  {
    return leftPanel != null;
  }

  /**
   * Colours the order's date field, not the total: true uses the highlight colour, false the
   * inactive text colour of the current look and feel.
   */
  final void setTotalTextColor(boolean on) 
  {
    order.date.setDisabledTextColor(on ?
        UiUtil.HIGHLIGHT : (Color)UIManager.get("TextField.inactiveForeground"));
    order.date.repaint();
  }

  // ==================================================================
  // DisplayHost Implementation
  // ==================================================================

  @Override
  public AppContext2 getWindow()
  {
    return context;
  }

  @Override
  public String getTitle2()
  {
    return "Comandas";
  }

  @Override
  public AccountingParams getSale()
  {
    return params.getGeneralParams();
  }

  @Override
  public ManagementParams getCurrency()
  {
    return params;
  }

  @Override
  public boolean isActive()
  {
    // Active whenever the first component of the content pane is something other than mainPanel.
    return getContentPane().getComponent(0) != mainPanel;
  }

  @Override
  public Integer getPageIndex()
  {
    // Returns the order's warehouse.
    return order.warehouse.getInteger();
  }

  @Override
  public Integer getPageCount()
  {
    // Returns the order's number.
    return order.number.getInteger();
  }

  @Override
  public XDate getDate()
  {
    return order.date.getDate();
  }

  @Override
  public XTime getTime()
  {
    return order.time;
  }

  @Override
  public void refresh()
  {
    // One timestamp feeds both date and time so they always agree.
    long currentTimeMillis = System.currentTimeMillis();
    order.date.setObject(new XDate(currentTimeMillis));
    order.time = new XTime(currentTimeMillis);
  }

  @Override
  public Integer getCount()
  {
    // Returns the order's waiter code.
    return (Integer)order.waiter.getObject();
  }

  @Override
  public void clear()
  {
    setCurrentScreen(order);
    // Clears the previous warehouse and number before the safe refresh, then shows the order
    // screen.
    order.prevWarehouse = order.prevNumber = null;
    order.refreshSafely();
  }

  @Override
  public String getTotal()
  {
    return order.total.getText();
  }

  @Override
  public CobrosTable getLines()
  {
    return line.getTable();
  }

  @Override
  public BigDecimal getLineAmount(DataRow ticket)
  {
    // The line amount is the PRICE value with the DESCUENTO rate applied, the same rule the
    // checkout uses for its discount.
    return AmountMath.applyDiscountRate(ticket.getDecimal("PRECIO"),
        ticket.getDecimal("DESCUENTO"));
  }

  @Override
  public CustomerDisplay getDisplay()
  {
    return customerDisplay;
  }

  /**
   * Sets the customer display.
   * @param display
   */
  @Override
  public void setDisplay(CustomerDisplay display) 
  {
    this.customerDisplay = display;
  }

  /**
   * Repaint the customer display later on the event thread.
   */
  final void repaintLater() 
  {
    // The null check runs on the event thread, so a display set after this call was queued is
    // still repainted.
    EventQueue.invokeLater(() -> {
      if (customerDisplay != null)
        customerDisplay.repaint();
    });
  }

  @Override
  public void setCurrentScreen(BaseForm binding) 
  {
    // Every screen change repaints the customer display.
    super.setCurrentScreen(binding);
    repaintLater();
  }

}
