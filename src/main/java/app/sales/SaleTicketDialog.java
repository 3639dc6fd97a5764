/*
 * Dialog that closes a sale as a ticket, paid with cash, vouchers and a bank card. resetFields
 * loads the sale frame's data and clears all payment input. onOpen shows the first tab and focuses
 * cash paid. printTicket runs save() inside a transaction and marks the dialog accepted only when
 * that succeeds. While the user types, one shared handler recomputes the change from collection,
 * cash and vouchers, labels it as money to return or as a card balance, and fills or clears the
 * card fields. A separate card handler keeps the card consistent with that change. save()
 * finalizes with type "T", then prints or opens the drawer and may email the ticket.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.Color;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;

import bd4.jdbc.Transaction;
import lib.util.ConstantValue;
import lib.util.ValueSource;
import lib.util.Callback;
import lib.util.ValueHolder;
import lib.util.XArray;

class SaleTicketDialog extends DialogWindow {

  final PosScreen owner;

  //Controles
  private TextField sellerCode;
  private TextField sellerName;
  private TextField customerCode;
  private TextField customerName;
  private ValueHolder customerBlocked;
  private TextArea customerNotes;
  private DecimalField total;
  private DecimalField discount;
  private DecimalField collection;
  private DecimalField cashPaid;
  private DecimalField voucherPaid;
  private DecimalField change;
  private Label changeLabel;
  private TextField cardAmount;
  private TextField cardAuthCode;
  private TextField cardHolder;
  private TextField authCode;
  private CheckBox printCheck;
  private CheckBox emailCheck;
  private CheckBox giftCheck;

  private TabbedPane tabs;
  private TextArea ticketNotes;

  /**
   * Crea una nueva instancia de SaleTicketDialog.
   * @param owner Pantalla de venta.
   */
  SaleTicketDialog(PosScreen owner) {
    super(owner.getWindow(), "Finalizar venta - Ticket");
    this.owner = owner;

    this.sellerCode = new LookupField(owner.session.getLevelLimit());
    this.sellerName = new TextField(40);
    this.customerCode = new LookupField(owner.session.getLevelLimit());
    this.customerName = new TextField(40);
    this.customerBlocked = new ValueHolder();
    this.customerNotes = new TextArea();
    this.total = new DecimalField(7, 2);
    this.discount = new DecimalField(4, 2);
    this.collection = new DecimalField(7, 2);
    // Cash and voucher paid are the amounts typed for payment. Change is disabled in setupLookups,
    // written by the change handler and cleared by resetFields.
    this.cashPaid = new DecimalField(7, 2, false);
    this.voucherPaid = new DecimalField(7, 2, false);
    this.change = new DecimalField(7, 2);
    // Shown next to the change: empty, " (a devolver)" or " (tarjeta bancaria)".
    this.changeLabel = new Label();
    // The card code is a lookup paired with cardAuthCode, which holds the bank name. Holder and
    // authorization number are typed by hand.
    this.cardAmount = new LookupField(owner.session.getLevelLimit());
    this.cardAuthCode = new TextField(40 - owner.session.getLevelLimit());
    this.cardHolder = new TextField(30);
    this.authCode = new TextField(10, true);
    this.printCheck = new CheckBox("Imprimir");
    this.emailCheck = new CheckBox("Enviar por e-mail");
    this.giftCheck = new CheckBox("Regalo (no valorado)");

    this.tabs = new TabbedPane();
    this.ticketNotes = new TextArea();

    setResizable(true);

    // Must run after every control exists, since it binds these exact instances to lookups,
    // validation and change handlers.
    setupLookups();
    buildLayout();
  }

  /**
   * Configura lookups.
   */
  private void setupLookups() {
    //Búsqueda de representantes
    Dictionaries.bind(this, this.sellerCode, this.sellerName,
      "REPRESENTANTES", "Vendedor");

    //Búsqueda de clientes
    ConstantValue tipoCliente = new ConstantValue("C");
    DataRow roCli = new DataRow();
    roCli.bind("CODIGO", this.customerCode);
    roCli.bind("TIPO", tipoCliente);
    roCli.bind("BLOQUEADO", this.customerBlocked);
    addLookup("CODIGO", roCli, "CLIENTES", "Cliente");
    //Contactos del cliente
    DataRow row = new DataRow();
    row.bind("TIPO", tipoCliente);
    row.bind("CODIGO", this.customerCode);
    row.bind("NOMBREF", this.customerName);
    row.bind("OBSERV", this.customerNotes);
    addLookup("TIPO,CODIGO", row, "CONTACTOS");
    addLookup("CODIGO", row, "CLIENTES");

    //Tarjetas
    addLookup(this.cardAmount, this.cardAuthCode, "BANTARJETAS",
      "Tarjeta");
    // Total and change are display-only and change only through code.
    this.total.setEnabled(false);
    this.change.setEnabled(false);

    addField((ValueSource) this.sellerCode);
    addField((ValueSource) this.customerCode);
    setRequired(this.sellerCode, "Vendedor");
    setRequired(this.customerCode, "Cliente");
    this.owner.bindPaymentValidation(this, this.total, this.discount,
      this.collection);

    //Validación de la tarjeta según el cambio
    onChange(this.cardAmount, () -> {
      BigDecimal cajaCambio = this.change.getDecimal();
      boolean cardSet = this.cardAmount.getObject() != null;
      if (!cardSet) {// ¿Borrado de tarjeta?
        this.cardHolder.setObject((Object) null);
        this.authCode.setObject((Object) null);
        if ((cajaCambio != null) && (cajaCambio.signum() < 0)) {
          throw new ValidationException("Tarjeta");
        }
      }
      // A non-null change of zero or more means the amount was fully paid, so the card fields are
      // cleared; a card that was set throws an SQLException. A null change skips both checks.
      if ((cajaCambio != null) && (cajaCambio.signum() >= 0)) {
        clearCardFields();
        if (cardSet) {
          throw new SQLException("El pago es en efectivo.");
        }
      }
    });

    //Asignación automática de cobros
    Callback changeHandler = () -> {
      BigDecimal cajaCambio;

      BigDecimal cashPaidAmount = this.cashPaid.getDecimal();
      BigDecimal voucherPaidAmount = this.voucherPaid.getDecimal();
      BigDecimal collectionAmount = this.collection.getDecimal();

      // Cash of exactly zero counts as paying by card: the field is emptied and the frame's
      // default card bank is filled in.
      if ((cashPaidAmount != null) && (cashPaidAmount.signum() == 0)) {
        this.cashPaid.setObject((Object) null);
        cashPaidAmount = null;
        this.cardAmount.setObject(this.owner.frame.cardBank);
        this.cardAuthCode.setObject(this.owner.frame.cardBankName);
      }

      // A collection of zero or less is a refund. Any cash or voucher entered then is wiped along
      // with the change and its label, and an SQLException is thrown.
      if ((collectionAmount.signum() <= 0)
        && ((cashPaidAmount != null) || (voucherPaidAmount != null))) { //Limpieza de entrada
        this.cashPaid.setObject((Object) null);
        this.voucherPaid.setObject((Object) null);
        this.change.setObject((Object) null);
        this.changeLabel.setText("");
        throw new SQLException("En los abonos no se puede indicar importe"
          + " entregado.");
      }
      else { //Operación de cobro
        if ((collectionAmount.signum() > 0)
          && ((cashPaidAmount != null) || (voucherPaidAmount != null))) { //Cálculo del cambio
          // With vouchers only, cash counts as zero before the voucher is added, so from here on
          // cashPaidAmount holds the total tendered.
          if (cashPaidAmount == null) { // Se paga sólo con bonos
            cashPaidAmount = Amounts.ZERO;
          }
          if (voucherPaidAmount != null) {
            cashPaidAmount = cashPaidAmount.add(voucherPaidAmount);
          }
          // Change equals tendered minus collection, so it is positive when money must be
          // returned.
          cajaCambio = (collectionAmount.subtract(cashPaidAmount)).negate();
        }
        else {//Borrado de entregado
          // Nothing tendered means there is no change to show.
          cajaCambio = null;
        }
        // Exact payment and no payment both show an empty change. If anything was tendered, the
        // card is cleared, and unless a nonzero voucher was used the cash field is emptied too.
        // For example, collection 20.00 with cash 20.00 leaves cash blank.
        if ((cajaCambio == null) || (cajaCambio.signum() == 0)) {
          this.changeLabel.setText("");
          cajaCambio = null;
          if ((cashPaidAmount != null) || (voucherPaidAmount != null)) {
            clearCardFields();
          }
          if ((voucherPaidAmount == null) || (voucherPaidAmount.signum() == 0)) {
            this.cashPaid.setObject((Object) null);
          }
        }
        else {
          if (cajaCambio.signum() > 0) {
            // Money to return is shown in the normal inactive colour, and any card is cleared
            // because nothing is left to charge.
            this.change.setDisabledTextColor((Color) UIManager.get(
              "TextField.inactiveForeground"));
            this.changeLabel.setText(" (a devolver)");
            clearCardFields();
          }
          else if (cajaCambio.signum() < 0) {
            // An unpaid balance is shown in the warning colour. If no card is chosen yet, the
            // frame's default card bank is preset; a card already chosen is kept.
            this.change.setDisabledTextColor(UiUtil.WARNING_COLOR);
            this.changeLabel.setText(" (tarjeta bancaria)");
            if (this.cardAmount.getObject() == null) {
              this.cardAmount.setObject(this.owner.frame.cardBank);
              this.cardAuthCode.setObject(this.owner.frame.cardBankName);
            }
          }
        }
      }
      //Asignación del cambio
      this.change.setObject(cajaCambio);
    };
    // One handler is attached to all four inputs, so every edit recomputes from the current values
    // of all of them, not just from the field that changed.
    onChange(this.discount, changeHandler);
    onChange(this.collection, changeHandler);
    onChange(this.cashPaid, changeHandler);
    onChange(this.voucherPaid, changeHandler);
  }

  /**
   * Borra la información de los campos de pago con tarjeta.
   */
  private void clearCardFields() {
    // Clears all four card fields together: code, bank name, holder and authorization.
    this.cardAmount.setObject((Object) null);
    this.cardAuthCode.setObject((Object) null);
    this.cardHolder.setObject((Object) null);
    this.authCode.setObject((Object) null);
  }

  /**
   * Construye la ventana
   */
  private void buildLayout() {
    //Datos
    FormPanel dataPanel = new FormPanel();
    dataPanel.setBorder(new PanelBorder());
    dataPanel.append("Vendedor:", this.sellerCode, this.sellerName);
    dataPanel.append("Cliente:", this.customerCode, this.customerName);
    dataPanel.addRow("Total:", this.total);
    dataPanel.append("  Dto:", this.discount);
    dataPanel.append("%");
    dataPanel.append("  Importe cobro:", this.collection);
    dataPanel.addGap(4);
    dataPanel.addRow("", this.printCheck);
    dataPanel.append(" ", this.emailCheck);
    dataPanel.append(" ", this.giftCheck);

    //Cobros
    FormPanel paymentPanel = new FormPanel();
    paymentPanel.setBorder(new PanelBorder());
    paymentPanel.addRow("Pago efectivo:", this.cashPaid);
    paymentPanel.append("  Bono:", this.voucherPaid);
    paymentPanel.append("  Resto:", this.change, this.changeLabel);
    paymentPanel.addGap(8);
    paymentPanel.append("Tarjeta bancaria:", this.cardAmount,
      this.cardAuthCode);
    paymentPanel.addRow("Titular:", this.cardHolder);
    paymentPanel.newRow();
    paymentPanel.addRow("Nº autorización:");
    paymentPanel.append(this.authCode);
    // Registers the card field as the focus target that follows cash paid.
    UiUtil.setNextFocus(this.cashPaid, new JComponent[]{this.cardAmount});

    //Contenedor de pestaña 1
    JPanel tab1Panel = new JPanel(new BorderLayout());
    tab1Panel.add(dataPanel, BorderLayout.NORTH);
    tab1Panel.add(paymentPanel, BorderLayout.CENTER);

    //Pestañas
    this.tabs.addTab(" Datos ", tab1Panel);
    this.tabs.addTab("Observ. ticket", this.ticketNotes);
    this.tabs.addTab("Observ. cliente", this.customerNotes);

    this.contentPanel.add(this.tabs, BorderLayout.CENTER);
    getContentPane().add(this.contentPanel);
  }

  /**
   * Carga los campos desde los datos de la venta.
   * @param cardSale ¿Venta con tarjeta?
   */
  final void resetFields(boolean cardSale) {
    // Starts the dialog unaccepted; only a successful printTicket sets it to accepted again.
    setAccepted(false);
    this.sellerCode.setObject(this.owner.frame.seller.getObject());
    this.sellerName.setObject(this.owner.frame.sellerName.getObject());
    this.customerCode.setObject(this.owner.frame.client.getObject());
    this.customerName.setObject(this.owner.frame.clientName.getObject());
    this.customerBlocked.setObject(this.owner.frame.clientBlocked.getObject());
    this.customerNotes.setObject(this.owner.frame.clientNotes.getObject());
    this.total.setObject(this.owner.frame.total.getObject());
    this.discount.setObject(Amounts.ZERO);
    this.collection.setObject(this.owner.frame.total.getObject());
    this.cashPaid.setObject((Object) null);
    this.voucherPaid.setObject((Object) null);
    this.change.setObject((Object) null);
    this.changeLabel.setText("");
    // A card sale presets the frame's default card bank. Otherwise the card stays empty until the
    // change handler or the user fills it.
    this.cardAmount.setObject(cardSale ? owner.frame.cardBank : null);
    this.cardAuthCode.setObject(cardSale ? owner.frame.cardBankName : null);
    this.cardHolder.setObject((Object) null);
    this.authCode.setObject((Object) null);
    // Print defaults to the frame's directPrint setting, and email and gift start off.
    this.printCheck.setSelected(owner.frame.directPrint);
    this.emailCheck.setSelected(false);
    this.giftCheck.setSelected(false);
    this.ticketNotes.setObject(owner.frame.internalNotes);
  }

  @Override
  public void onOpen() {
    // onOpen does not reload any values; they come from the last resetFields call.
    this.tabs.setSelectedIndex(0);
    UiUtil.focusLater(2, this.cashPaid);
    setActive(this.owner.isActive());
    super.onOpen();
  }

  /**
   * Registra el ticket de venta dentro de una transacción.
   */
  final void printTicket() {
    try {
      // save() and the commit run in one task. The commit is reached only if save returns
      // normally, and try-with-resources closes the transaction either way.
      runTask(() -> {
          try (Transaction tr = new Transaction(getConnection())) {
            System.out.println("Realizando ticket...");
            this.save();
            tr.commit();
          }
        });
      // Reached only when runTask returns without throwing. Any Exception or AssertionError goes
      // to handleError, and the dialog is not marked accepted here.
      setAccepted(true);
    }
    catch (AssertionError | Exception e) {
      handleError(e);
    }
  }

  @Override
  public void save() throws SQLException, ValidationException {
    //Comprobación de bloqueos
    this.owner.checkCustomerBlocked(this.customerBlocked);
    // Nine values go in a fixed order: seller, customer, collection, cash, voucher, card code,
    // holder, authorization and notes. The change and the card bank name are not passed.
    XArray values = new XArray();
    values.add(this.sellerCode.getObject());
    values.add(this.customerCode.getObject());
    values.add(this.collection.getObject());
    values.add(this.cashPaid.getObject());
    values.add(this.voucherPaid.getObject());
    values.add(this.cardAmount.getObject());
    values.add(this.cardHolder.getObject());
    values.add(this.authCode.getObject());
    values.add(this.ticketNotes.getObject());
    Integer ticket;
    try (PreparedStatement statement = this.owner.buildFinalizeStatement("T",
      values)) {
      statement.executeUpdate();
    }
    // The new ticket number is read after the update. It is then passed, together with the frame's
    // forTicket and ticketPrinter values, to printing and email.
    ticket = this.owner.lastTicketNumber();
    Integer forTicket = this.owner.frame.forTicket;
    final String ticketPrinter = this.owner.frame.ticketPrinter;
    // A gift ticket is printed and emailed without prices.
    boolean printPrice = !this.giftCheck.isSelected();
    //Imprimir ticket
    if (this.printCheck.isSelected()) {
      this.owner.printReceiptAsync(ticket, "T", forTicket, ticketPrinter,
        printPrice);
    }
    else if (this.owner.frame.openDrawerOnSale) {
      this.owner.frame.openDrawer();
    }

    //Enviar e-mail
    if (this.emailCheck.isSelected()) {
      // The email carries cash paid, change and its label exactly as the dialog currently shows
      // them.
      final BigDecimal cajaEntregado = this.cashPaid.getDecimal();
      final BigDecimal cajaCambio = this.change.getDecimal();
      final String etiquetaCambio = this.changeLabel.getText();
      this.owner.mailTicketAsync(ticket, forTicket, printPrice, cajaEntregado,
        cajaCambio, etiquetaCambio);
    }
  }

}
