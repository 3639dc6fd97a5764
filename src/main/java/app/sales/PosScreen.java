/*
 * Backs a point-of-sale window: it holds the session and management parameters, the optional
 * client and series, the sale date and time, and the customer display, and answers DisplayHost
 * queries by reading fields of a PosWindow frame. Loading a sale copies its values into the frame
 * and then refreshes the ticket table and display. Finishing a sale is prepared as a TPV_FINALIZAR
 * call built from the frame's current values, while printing and mailing a ticket are queued on
 * the AWT event thread with errors sent to handleError. A validator pair ties a payment amount to
 * a total and an advance rate.
 */
package app.sales;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.TimeZone;
import java.util.function.Function;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

public class PosScreen extends ImportWindow implements DisplayHost {

  AccountingParams session;
  ManagementParams management;
  /**
   * Both may be null; the two-argument constructor passes null for each.
   */
  final Integer clientId;
  final Integer seriesId;
  PosWindow frame;
  CustomerDisplay display;
  DateField saleDate = new DateField();
  /**
   * Set together with saleDate by refresh from one clock reading.
   */
  XTime saleTime;

  public PosScreen(AppContext2 context, ManagementParams management) {
    this(context, management, null, null);
  }

  public PosScreen(AppContext2 context, ManagementParams management, Integer client, Integer series) {
    super(context, "Punto de venta");
    this.session = management.getGeneralParams();
    this.management = management;
    this.clientId = client;
    this.seriesId = series;

    // The new PosWindow receives this screen; this class never assigns frame, yet every accessor
    // below dereferences it.
    new PosWindow(this);
  }

  public boolean isInputEnabled() {
    return frame.ticketTable.isEnabled();
  }

  public boolean isLineMode() {
    return frame.mode == SaleFocus.LINEAS;
  }

  @Override
  public AppContext2 getWindow() {
    return context;
  }

  @Override
  public String getTitle2() {
    return "Punto de venta";
  }

  /**
   * Returns the frame's warehouse value; getPageCount returns the cash register and getCount the
   * seller.
   */
  @Override
  public Integer getPageIndex() {
    return (Integer) frame.warehouse.getObject();
  }

  @Override
  public Integer getPageCount() {
    return (Integer) frame.cashRegister.getObject();
  }

  @Override
  public XDate getDate() {
    return saleDate.getDate();
  }

  @Override
  public XTime getTime() {
    return saleTime;
  }

  @Override
  public void refresh() {
    // One millisecond reading feeds both date and time, so the two always describe the same
    // instant.
    long now = System.currentTimeMillis();

    saleDate.setObject(new XDate(now));
    saleTime = new XTime(now);
  }

  @Override
  public AccountingParams getSale() {
    return session;
  }

  @Override
  public ManagementParams getCurrency() {
    return management;
  }

  @Override
  public boolean isActive() {
    // True while the content pane's first component is anything other than mainPanel.
    return frame.getContentPane().getComponent(0) != frame.mainPanel;
  }

  @Override
  public void clear() {
    frame.initState();
  }

  @Override
  public String getTotal() {
    return frame.total.getText();
  }

  @Override
  public CobrosTable getLines() {
    return frame.ticketTable;
  }

  @Override
  public BigDecimal getLineAmount(DataRow row) {
    return row.getDecimal("PRECIOFIN");
  }

  @Override
  public CustomerDisplay getDisplay() {
    return display;
  }

  @Override
  public void setDisplay(CustomerDisplay display) {
    this.display = display;
  }

  @Override
  public Integer getCount() {
    return (Integer) frame.seller.getObject();
  }

  public String getClientName() {
    return frame.sellerName.getText();
  }

  final Integer getTicketFormatCode() {
    return frame.ticketRow.getInteger("TICKET");
  }

  public Integer getSelectedIndex() {
    return frame.forTicket;
  }

  /**
   * Loads the given sale into the PoS frame and refreshes the main display.
   */
  public void finalizeSale(
      Integer ticketId, Integer sellerId, String sellerName, Integer clientId, String clientName,
      Boolean clientBlocked, Boolean clientAlbaran, Integer clientCopiesAlbaran,
      Integer clientCopiesInvoice, String clientNotes, BigDecimal total, String internalNotes
  ) {
    // The frame is opened and put in line mode before the sale values are copied in, and
    // refreshSaleState runs last so table and display see them.
    frame.onOpen();
    frame.enterLineMode();

    frame.seller.setObject(sellerId);
    frame.sellerName.setObject(sellerName);
    frame.client.setObject(clientId);
    frame.clientName.setObject(clientName);
    frame.clientBlocked.setObject(clientBlocked);
    frame.clientAlbaran.setObject(clientAlbaran);
    frame.clientCopiesAlbaran.setObject(clientCopiesAlbaran);
    frame.clientCopiesInvoice.setObject(clientCopiesInvoice);
    frame.clientNotes.setObject(clientNotes);
    frame.total.setObject((Object) total);
    frame.ticketRow.set("TICKET", ticketId);
    frame.internalNotes = internalNotes;

    refreshSaleState();
  }

  final void refreshSaleState() {
    // The ticket row is bound to the table before the frame is reset and the table reloaded;
    // display repaint and action enabling follow.
    frame.ticketTable.setRow(frame.ticketRow);
    frame.reset();
    frame.ticketTable.reload();
    refreshDisplay();
  }

  PreparedStatement buildFinalizeStatement(String note, XArray drawers)
    throws SQLException {
    // The key is passed to the procedure as a single parameter holding warehouse, cash register,
    // date, time, seller, client and total in this order.
    XArray key = new XArray();

    key.add(frame.warehouse.getObject());
    key.add(frame.cashRegister.getObject());
    key.add(saleDate.getObject());
    key.add(saleTime);
    key.add(frame.seller.getObject());
    key.add(frame.client.getObject());
    key.add(frame.total.getObject());

    // The caller receives an open statement and must execute and close it.
    PreparedStatement stmt = getWindow().getConnection()
        .prepareStatement("CALL TPV_FINALIZAR (?,?,?,?,?,?)");
    int i = 1;

    stmt.setObject(i++, note);
    stmt.setObject(i++, frame.ticketRow.getValue("TICKET"));
    stmt.setObject(i++, key);
    stmt.setObject(i++, drawers);
    // The last two arguments carry the debug flag and the JVM's default time zone ID.
    stmt.setObject(i++, Boolean.valueOf(AccountingParams.isDebugMode()));
    stmt.setObject(i++, TimeZone.getDefault().getID());
    return stmt;
  }

  /** The code of the ticket that TPV_FINALIZAR settled (the frame's), which its print and mail take. */
  Integer lastTicketNumber() throws SQLException {
    return frame.ticketRow.getInteger("TICKET");
  }

  void showError(String error) {
    Printing.showError(getWindow(), error);
  }

  void bindPaymentValidation(
      DialogWindow dialog, final DecimalField base, final DecimalField advance,
      final DecimalField paidField) {
    // The advance starts at zero before any validation runs.
    dialog.setDefaultValue(advance, Amounts.ZERO);
    dialog.addValidator(
        paidField, () -> {
          try {
            BigDecimal paid = base.getDecimal();
            BigDecimal value = paidField.getDecimal();

            if (value == null) {
              throw new ValidationException("Importe cobro");
            }
            // The allowed payment follows the sign of the base total: base 50 accepts 0.01 to 50
            // and rejects 60; base -20 accepts -20 to -0.01 and rejects -30; base zero accepts
            // only 0.
            int sign = paid.signum();

            if (sign > 0) {
              if (value.signum() <= 0) {
                throw new SQLException("El importe a cobrar debe ser mayor que 0.");
              }
              if (paid.compareTo(value) < 0) {
                throw new SQLException("El importe de cobro debe ser menor o igual al total.");
              }
            } else if (sign < 0) {
              if (value.signum() >= 0) {
                throw new SQLException("El importe a cobrar debe ser menor que 0.");
              }
              if (paid.compareTo(value) > 0) {
                throw new SQLException("El importe de cobro debe ser mayor o igual al total.");
              }
            } else if (sign == 0 && value.signum() != 0) {
              throw new SQLException("El importe de cobro debe ser 0.");
            }
          } catch (Throwable thrown) {
            // Any failure, checked or not, leaves the lambda through sneakyThrow without being
            // wrapped.
            throw sneakyThrow(thrown);
          }
        }
    );
    // Each advance validation recomputes the payment field from base and advance and always
    // reports success.
    advance.setValidator(
        (Function<Boolean, Boolean>) on -> {
          paidField.setObject(AmountMath.applyDiscountRate(base.getDecimal(), advance.getDecimal()));
          return true;
        }
    );
  }

  final boolean canChangeSaleTerms() {
    return getWindow().hasPermission("CAMBIAR_CONDICIONES_VENTAS");
  }

  void checkCustomerBlocked(lib.util.ValueSource blocked) throws SQLException {
    // The flag is unboxed directly, so a null value throws instead of passing.
    if ((Boolean) blocked.getObject()) {
      throw new SQLException("El cliente está bloqueado.");
    }
  }

  final void refreshDisplay() {
    if (display != null) {
      display.repaint();
    }
    // Actions are enabled exactly when the ticket table is, whether or not a display exists.
    frame.setActionsEnabled(frame.ticketTable.isEnabled());
  }

  public Rectangle getDisplayBounds() throws SQLException {
    // A missing or hidden display is reported as an SQLException rather than returning bounds.
    if (display == null || !display.isVisible()) {
      throw new SQLException("El visor no está activo.");
    }
    return display.getBounds();
  }

  void printReceipt(Integer ticket, String type) {
    // Uses the frame's ticket format and printer and always prints with prices.
    printReceiptAsync(ticket, type, frame.forTicket, frame.ticketPrinter, true);
  }

  final void printReceiptAsync(
      final Integer ticket, final String type, final Integer format,
      final String printer, final boolean check) {
    // Printing runs later on the event thread; errors, assertion failures included, go to
    // handleError instead of the caller.
    EventQueue.invokeLater(
        new Runnable() {
          public void run() {
            try {
              printDocument(ticket, type, format, printer, check);
            } catch (AssertionError | Exception ex) {
              handleError(ex);
            }
          }
        }
    );
  }

  public void printDocument(
      Integer ticketCode, String type, Integer ticketForm,
      String printer, boolean print
  ) throws EOFException, FileNotFoundException, InterruptedIOException,
                                      SocketException, SQLException {
    DataRow args = new DataRow("CODIGO", "FORMATO", "VALORAR");
    args.set("CODIGO", ticketCode);
    args.set("FORMATO", ticketForm);
    args.set("VALORAR", print);

    // T and N select the ticket report, F the invoice report; the assertion requires exactly one
    // of these.
    boolean ticket = "T".equals(type) || "N".equals(type);

    assert ticket ^ "F".equals(type);

    ReportJob report = getWindow().getReport(ticket ? "TpvTickets" : "TpvFactura");

    report.setMode(printer);
    report.setDestination("Impresora");
    report.setKeepOpen(false);
    report.setShowPreview(false);

    if (ticket) {
      // With frame.copies 2, priced printing outputs 2 copies in one run; unpriced printing
      // outputs 1 unpriced copy, then a second run prints 2 priced copies. Invoices keep the
      // report's own count and skip printer preparation.
      report.setRowCount(print ? frame.copies : 1);
      if (printer != null) Printing.preparePrinter(frame, printer);
    }
    report.execute(args);
    if (ticket && !print) {
      args.set("VALORAR", true);
      report.setRowCount(frame.copies);
      report.execute(args);
    }
  }

  final void mailTicketAsync(
      final Integer ticket, final Integer format, final boolean print,
      final BigDecimal paid, final BigDecimal change, final String reason) {
    EventQueue.invokeLater(
        new Runnable() {
          public void run() {
            try {
              mailTicket(ticket, format, print, paid, change, reason);
            } catch (AssertionError | Exception ex) {
              handleError(ex);
            }
          }
        }
    );
  }

  private void mailTicket(
      Integer ticket, Integer format, boolean print,
      BigDecimal paid, BigDecimal change, String reason
  ) throws IOException, SQLException {
    // The amount handed over, the change and its text travel with the ticket code and format to
    // the MailTpvTicket action.
    DataRow row = new DataRow("CODIGO", "FORMATO", "VALORAR", "ENTREGADO", "RESTO", "RESTOTXT");
    row.set("CODIGO", ticket);
    row.set("FORMATO", format);
    row.set("VALORAR", print);
    row.set("ENTREGADO", paid);
    row.set("RESTO", change);
    row.set("RESTOTXT", reason);

    getWindow().getAction("MailTpvTicket").load(row);
  }

  /* Lets the validator lambda throw checked exceptions. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased, so the original throwable propagates unchanged; the declared return
    // type only lets callers write throw.
    throw (T) thrown;
  }
}
