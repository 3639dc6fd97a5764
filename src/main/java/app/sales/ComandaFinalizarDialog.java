/*
 * A checkout dialog that turns the owner's current order into a ticket. The owner first calls
 * loadFromOrder, then either confirmAndSave for a direct cash or card ticket, or onOpen so the
 * user can enter a mixed payment. Validators on the discount, amount-to-collect, cash and voucher
 * fields recompute the change and its meaning; a separate validator keeps the card fields
 * consistent with that change. save stamps the order with the current time, calls
 * COMANDAS_FINALIZAR in mode 'T' inside a transaction, reads back the ticket number, commits, and
 * queues printing if the check box is selected.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.TimeZone;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.UIManager;

import bd4.jdbc.Transaction;
import lib.util.Callback;

/**
 * Checkout dialog that saves the ticket of an order and optionally prints it.
  */
class ComandaFinalizarDialog extends DialogWindow {

  /**
   * Preset from the order's directPrint flag on each load; save reads it to decide whether to
   * queue printing of the new ticket.
   */
  private CheckBox printTicketCheckBox;

  private TextField zoneField, zoneNameField, tableField, waiterField,
      waiterNameField, clientField, clientNameField;
  private DecimalField totalField, discountField, collectField, cashField,
      bonusField, changeField;
  private Label changeLabel;
  private TextField cardBankField, cardBankNameField, cardHolderField,
      authCodeField;

  final ComandaWindow owner;

  ComandaFinalizarDialog(ComandaWindow owner) 
  {
    super(owner.getWindow(), "Finalizar comanda");
    this.owner = owner;
    printTicketCheckBox = new CheckBox("Imprimir ticket");

    zoneField = new LookupField(2);
    zoneNameField = new TextField(30);
    tableField = new LookupField(4);
    // The waiter, client and card-bank code widths all come from the same general parameter.
    waiterField = new LookupField(owner.params.getGeneralIntValue());
    waiterNameField = new TextField(40);
    clientField = new LookupField(owner.params.getGeneralIntValue());
    clientNameField = new TextField(40);
    totalField = new DecimalField(7, 2);
    discountField = new DecimalField(4, 2);
    collectField = new DecimalField(7, 2);
    cashField = new DecimalField(7, 2, false);
    bonusField = new DecimalField(7, 2, false);
    changeField = new DecimalField(7, 2);
    changeLabel = new Label();
    cardBankField = new LookupField(owner.params.getGeneralIntValue());
    // The name width is 40 minus the code width, so the code and name fields together always take
    // 40 columns.
    cardBankNameField = new TextField(40 - owner.params.getGeneralIntValue());
    cardHolderField = new TextField(30);
    authCodeField = new TextField(10, true);

    // Besides disabling the read-only fields, this preselects ticket printing before any order is
    // loaded.
    disableFields();

    initFields();
    buildLayout();
  }

  private void disableFields() {
    // This default is overwritten by loadFromOrder from the order's directPrint flag.
    printTicketCheckBox.setSelected(true);

    JComponent[] lookups =
      //Fields filled with checkout information
      { zoneField, zoneNameField, tableField, waiterField, waiterNameField,
        clientField, clientNameField, totalField,
        //Change can only be edited indirectly
        changeField
      };
    for (JComponent field: lookups)
      field.setEnabled(false);
  }

  /**
   * Initialize the additional field handlers.
   */
  private void initFields() {
    initDiscountFields();
    initCardFields();
    initPaymentListeners();
  }

  private void initDiscountFields() {

    // The discount rate falls back to zero, so an empty rate means no discount.
    setDefault(discountField, Amounts.ZERO);
    // The amount to collect must share the total's sign and not exceed it in size. With a total of
    // 50, any value above 0 and up to 50 passes; with a refund total of -20, any value from -20 up
    // to but excluding 0 passes; a zero total requires zero. An empty amount raises a
    // ValidationException naming the field, and the other breaches raise SQLExceptions with a
    // message.
    addValidator(collectField, () -> {
      BigDecimal total = totalField.getDecimal();
      BigDecimal collect = collectField.getDecimal();
      if (collect == null) {
        throw new ValidationException("Importe cobro");
      }
      else if (total.signum() > 0) {
        if (collect.signum() <= 0) {
          throw new SQLException(
              "El importe a cobrar debe ser mayor que 0.");
        }
        else if (total.compareTo(collect) < 0) {
          throw new SQLException("El importe de cobro debe ser menor o " +
              "igual al total.");
        }
      }
      else if (total.signum() < 0) {
        if (collect.signum() >= 0) {
          throw new SQLException(
              "El importe a cobrar debe ser menor que 0.");
        }
        else if (total.compareTo(collect) > 0) {
          throw new SQLException("El importe de cobro debe ser mayor o " +
              "igual al total.");
        }
      }
      else if (total.signum() == 0 && collect.signum() != 0) {
        throw new SQLException("El importe de cobro debe ser 0.");
      }
    });

    // Each discount change rewrites the amount to collect from the total and the rate; returning
    // true lets the discount itself always pass.
    discountField.setValidator((Function<Boolean, Boolean>) event -> {
      BigDecimal total = totalField.getDecimal();
      BigDecimal discountRate = discountField.getDecimal();
      collectField.setObject(
          AmountMath.applyDiscountRate(total, discountRate));
      return true;
    });

  }

  private void initCardFields() {

    // Looks the card bank up in BANTARJETAS and fills its name field.
    addLookup(cardBankField, cardBankNameField, "BANTARJETAS", "Tarjeta");
    // With no card chosen, holder and authorisation are cleared, and a negative change, meaning an
    // amount still owed, demands a card. A zero or positive change means the cash covers the
    // charge, so all card fields are cleared and a chosen card is rejected. An empty change allows
    // either choice, which is the state of a card-only ticket.
    addValidator(cardBankField, () -> {
      BigDecimal change = changeField.getDecimal();
      boolean isCard = cardBankField.getObject() != null;
      if (!isCard) {
        cardHolderField.setObject((Object)null);
        authCodeField.setObject((Object)null);
        if (change != null && change.signum() < 0)
          throw new ValidationException("Tarjeta");
      }
      if (change != null && change.signum() >= 0) {
        clearCardFields();
        if (isCard)
          throw new SQLException("El pago es en efectivo.");
      }
    });

  }

  private void clearCardFields() {
    cardBankField.setObject((Object)null);
    cardBankNameField.setObject((Object)null);
    cardHolderField.setObject((Object)null);
    authCodeField.setObject((Object)null);
  }

  private void initPaymentListeners() {

    // Change is the cash plus vouchers minus the amount to collect. Example: collect 30, cash 20,
    // voucher 5 gives -5, so 5 is owed and goes to a card. Cash of 50 alone gives 20, which is
    // returned to the customer.
    Callback recalculation = () -> {
      BigDecimal cashAmount = cashField.getDecimal();
      BigDecimal bonusAmount = bonusField.getDecimal();
      BigDecimal charge = collectField.getDecimal();

      BigDecimal result = null;
      // A cash amount of exactly zero counts as no cash and loads the order's preset card bank, so
      // entering 0 selects card payment.
      if (cashAmount != null && cashAmount.signum() == 0) {
        cashField.setObject((Object)null);
        cashAmount = null;
        //If there is a pre-set bank card payment but
        //You enter 0 in cash, it is assumed that it is done with a card
        cardBankField.setObject(owner.order.cardBank);
        cardBankNameField.setObject(owner.order.cardBankName);
      }

      // When the amount to collect is zero or negative, no tendered amount is accepted; the fields
      // are cleared before throwing so the dialog is not left with a stale change.
      if (charge.signum() <= 0 && (cashAmount != null || bonusAmount != null)) {
        cashField.setObject((Object)null);
        bonusField.setObject((Object)null);
        changeField.setObject((Object)null);
        changeLabel.setText("");
        throw new SQLException("En los abonos no se puede indicar importe " +
            "entregado.");
      }
      else if (charge.signum() > 0 && (cashAmount != null || bonusAmount != null)) {
        // With vouchers only, cash counts as zero so the voucher amount alone is compared with the
        // charge.
        if (cashAmount == null)  //only vouchers
          cashAmount = Amounts.ZERO;
        if (bonusAmount != null)
          cashAmount = cashAmount.add(bonusAmount);
        // The negation turns charge minus tendered into tendered minus charge, so a positive
        // result is money to return.
        result = charge.subtract(cashAmount).negate();
      }

      // An exact or absent change leaves the change field empty. If anything was tendered, the
      // card fields are cleared, and the cash field is emptied unless a voucher amount remains.
      if (result == null || result.signum() == 0) {
        changeLabel.setText("");
        result = null;
        if (cashAmount != null || bonusAmount != null)
          clearCardFields();
        if (bonusAmount == null || bonusAmount.signum() == 0)
          cashField.setObject((Object)null);
      }
      else if (result.signum() > 0) {
        changeField.setDisabledTextColor((Color)UIManager.get(
            "TextField.inactiveForeground"));
        changeLabel.setText(" (a devolver)");
        clearCardFields();
      }
      else if (result.signum() < 0) {
        changeField.setDisabledTextColor(UiUtil.HIGHLIGHT);
        changeLabel.setText(" (tarjeta bancaria)");
        if (cardBankField.getObject() == null) {
          cardBankField.setObject(owner.order.cardBank);
          cardBankNameField.setObject(owner.order.cardBankName);
        }
      }

      changeField.setObject((Object)result);

    };

    // The same recalculation runs after edits to any of the four amount fields, so the change
    // always reflects the latest discount, charge, cash and voucher values.
    addValidator(discountField, recalculation);
    addValidator(collectField, recalculation);
    addValidator(cashField, recalculation);
    addValidator(bonusField, recalculation);

  }

  private void buildLayout() {

    FormPanel panel1 = new FormPanel();
    panel1.setBorder(new PanelBorder());
    panel1.addRow("Zona:", zoneField, zoneNameField);
    panel1.append("  Mesa:", tableField);
    panel1.addRow("Camarero:", waiterField, waiterNameField);
    panel1.addRow("Cliente:", clientField, clientNameField);
    panel1.addRow("", printTicketCheckBox);
    panel1.addGap(8);
    panel1.addRow("Total:", totalField);
    panel1.append("  Dto:", discountField);
    panel1.append("%");
    panel1.append("  Importe cobro:", collectField);

    FormPanel panel2 = new FormPanel();
    panel2.setBorder(new PanelBorder());
    panel2.addRow("Pago efectivo:", cashField);
    panel2.append("  Bono:", bonusField);
    panel2.addRow("Resto:", changeField, changeLabel);
    panel2.addGap(8);
    panel2.addRow("Tarjeta bancaria:", cardBankField, cardBankNameField);
    panel2.addRow("Titular:", cardHolderField);
    panel2.addRow("Nº autorización:", authCodeField);

    // Focus moves from cash payment straight to the card bank, skipping the voucher and read-only
    // fields.
    UiUtil.setNextFocus(cashField, new JComponent[]{cardBankField});

    contentPanel.add(panel1, BorderLayout.NORTH);
    contentPanel.add(panel2, BorderLayout.CENTER);

    getContentPane().add(contentPanel);
  }

  /**
   * Enabling the Finalize dialog. Fill up mostly disabled fields.
   * @param isCard Indicates whether the payment is made exclusively by card
   */
  final void loadFromOrder(boolean isCard) {

    // Validation is off while fields are filled, so validators do not fire on a half-loaded state.
    // It is turned back on once all fields are loaded.
    setValidationEnabled(false);

    // Zone, table, waiter and client are copied from the order into the disabled fields.
    zoneField.setObject(owner.order.zone.getObject());
    zoneNameField.setObject(owner.order.zoneName.getObject());
    tableField.setObject(owner.order.table.getObject());
    waiterField.setObject(owner.order.waiter.getObject());
    waiterNameField.setObject(owner.order.waiterName.getObject());
    clientField.setObject(owner.order.customer.getObject());
    clientNameField.setObject(owner.order.customerName.getObject());
    printTicketCheckBox.setSelected(owner.order.directPrint);

    totalField.setObject(owner.order.total.getObject());

    // Each load restarts with no discount, so the amount to collect equals the order total.
    discountField.setObject((Object)Amounts.ZERO);
    collectField.setObject(owner.order.total.getObject());

    // Tendered amounts and change from a previous checkout are cleared so they do not carry over
    // to this order.
    cashField.setObject((Object)null);
    bonusField.setObject((Object)null);
    changeField.setObject((Object)null);
    changeLabel.setText("");

    // Only a card-only checkout presets the order's card bank; cash and mixed checkouts start with
    // no card.
    cardBankField.setObject(isCard ? owner.order.cardBank : null);
    cardBankNameField.setObject(isCard ? owner.order.cardBankName : null);
    cardHolderField.setObject((Object)null);
    authCodeField.setObject((Object)null);

    setValidationEnabled(true);
  }

  @Override
  public void onOpen() 
  {
    // Focus goes to the cash field after a short delay, and the dialog mirrors the owner's active
    // mode before opening.
    UiUtil.focusLater(2, cashField);
    setActive(owner.isActive());
    super.onOpen();
  }

  /**
   * Saves without showing the dialog. Only if the save succeeds does the owner return to the order
   * screen with a new record; any error, assertion failures included, goes to handleError and the
   * current order stays as it was.
   */
  final void confirmAndSave() 
  {
    try {
      runTask(this::save);
      owner.setCurrentScreen(owner.order);
      owner.order.newRecord();
      // Validation is turned back on here as well as at the end of loadFromOrder.
      setValidationEnabled(true);
    }
    catch(AssertionError | Exception e) {
      handleError(e);
    }
  }

  @Override
  public void accept()
      throws EOFException, FileNotFoundException, InterruptedIOException,
      SocketException, SQLException
  {
    // The owner returns to the order screen with a new record only if the parent accept did not
    // throw.
    super.accept();
    owner.setCurrentScreen(owner.order);
    owner.order.newRecord();
  }

  @Override
  public void save() throws SQLException
  {
    System.out.println("Realizando ticket...");
    // Stamps the order with the current date and time before they are read, so the ticket carries
    // the checkout time.
    owner.refresh();
    // The statement binds 16 placeholders in procedure order, ending with the default time-zone
    // ID; the commit is reached only when the call and the read of TICKET both succeed.
    try (Transaction tx = new Transaction(getConnection());
        PreparedStatement s = getConnection().prepareStatement(
            "CALL COMANDAS_FINALIZAR ('T',?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")){
      int i = 1;
      s.setObject(i++, owner.order.warehouse.getObject());
      s.setObject(i++, owner.order.number.getObject());
      s.setObject(i++, owner.order.date.getObject());
      s.setObject(i++, owner.order.time);  //guardar la hora en el ticket
      s.setObject(i++, owner.order.zone.getObject());
      s.setObject(i++, owner.order.table.getObject());
      s.setObject(i++, owner.order.waiter.getObject());
      s.setObject(i++, owner.order.customer.getObject());
      s.setObject(i++, totalField.getObject());
      s.setObject(i++, collectField.getObject());
      s.setObject(i++, cashField.getObject());
      s.setObject(i++, bonusField.getObject());
      s.setObject(i++, cardBankField.getObject());
      s.setObject(i++, cardHolderField.getObject());
      s.setObject(i++, authCodeField.getObject());
      s.setObject(i++, TimeZone.getDefault().getID());
      ResultSet result = s.executeQuery();
      // The first result row is expected to carry the new ticket number in the TICKET column.
      result.next();
      Integer ticket = (Integer)result.getObject("TICKET");
      tx.commit();
      // Printing is queued on the event thread, so it runs only after the save has committed and
      // returned.
      if (printTicketCheckBox.isSelected())
        EventQueue.invokeLater(() -> owner.printTicket(getContext(), ticket));
    }
  }

}
