/*
 * Dialog that closes a sale as a note. onOpen copies the seller, customer, total and internal
 * notes from the owner's sale frame into the dialog's fields, and the user can then adjust them.
 * save() then finalizes the sale with type "N" and prints or emails the resulting ticket,
 * depending on the two check boxes. The constructor creates every control before setupLookups and
 * buildLayout run, because both methods bind and place those same instances. Customer lookups fill
 * a hidden blocked flag, and save() passes it to the owner's blocked-customer check before it
 * builds any statement.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.ConstantValue;
import lib.util.ValueSource;
import lib.util.ValueHolder;
import lib.util.XArray;

class SaleNoteDialog extends DialogWindow {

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
  private CheckBox printButton;
  private CheckBox emailButton;
  private TextArea noteNotes;

  private TabbedPane tabs;

  /**
   * Crea una nueva instancia de SaleNoteDialog
   * @param owner Pantalla de venta.
   */
  SaleNoteDialog(PosScreen owner) {
    super(owner.getWindow(), "Finalizar venta - Nota");
    this.owner = owner;

    // The seller and customer codes are lookup fields sized by the session's level limit. Their
    // names are plain text fields that are bound to the same lookups below.
    this.sellerCode = new LookupField(owner.session.getLevelLimit());
    this.sellerName = new TextField(40);
    this.customerCode = new LookupField(owner.session.getLevelLimit());
    this.customerName = new TextField(40);
    // Holds the customer's BLOQUEADO value from the lookup. It has no on-screen control and only
    // feeds the check in save().
    this.customerBlocked = new ValueHolder();
    this.customerNotes = new TextArea();
    this.total = new DecimalField(8, 2);
    this.discount = new DecimalField(4, 2);
    this.collection = new DecimalField(8, 2);
    this.printButton = new CheckBox("Imprimir nota");
    this.emailButton = new CheckBox("Enviar por e-mail");
    this.noteNotes = new TextArea();

    this.tabs = new TabbedPane();

    setResizable(true);

    // Must run after every control exists, since it binds these exact instances to lookups and
    // validation.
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
    // This row is keyed on CODIGO, with TIPO fixed to "C" through the shared constant, and reads
    // the customer's BLOQUEADO column into customerBlocked.
    roCli.bind("CODIGO", this.customerCode);
    roCli.bind("TIPO", tipoCliente);
    roCli.bind("BLOQUEADO", this.customerBlocked);
    addLookup("CODIGO", roCli, "CLIENTES", "Cliente");
    //Contactos del cliente
    DataRow row = new DataRow();
    // A second row fills the customer name and notes. It is registered twice: keyed by TIPO plus
    // CODIGO against CONTACTOS, and by CODIGO alone against CLIENTES.
    row.bind("TIPO", tipoCliente);
    row.bind("CODIGO", this.customerCode);
    row.bind("NOMBREF", this.customerName);
    row.bind("OBSERV", this.customerNotes);
    addLookup("TIPO,CODIGO", row, "CONTACTOS");
    addLookup("CODIGO", row, "CLIENTES");
    // Total is read-only. The amount to collect starts equal to it in onOpen().
    this.total.setEnabled(false);

    // Only the seller and customer codes are registered as fields and marked required, each with
    // its display label.
    addField((ValueSource) this.sellerCode);
    addField((ValueSource) this.customerCode);
    setRequired(this.sellerCode, "Vendedor");
    setRequired(this.customerCode, "Cliente");
    // Total, discount and collection go to the owner's shared payment validation, the same call
    // the ticket dialog makes.
    this.owner.bindPaymentValidation(this, this.total, this.discount,
      this.collection);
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
    // Discount and collection are appended after Total on the same form row, with a literal
    // percent sign after the discount.
    dataPanel.append("  Dto:");
    dataPanel.append(this.discount);
    dataPanel.append("%");
    dataPanel.append("  Importe cobro:");
    dataPanel.append(this.collection);
    dataPanel.addGap(4);
    dataPanel.addRow("", this.printButton);
    dataPanel.append(" ", this.emailButton);

    //Pestañas
    this.tabs.addTab(" Datos ", dataPanel);
    this.tabs.addTab("Observ. nota", this.noteNotes);
    this.tabs.addTab("Observ. cliente", this.customerNotes);

    this.contentPanel.add(this.tabs);
    getContentPane().add(this.contentPanel);
  }

  @Override
  public void onOpen() {
    // Every value is reloaded from the sale frame on each open, so input from an earlier opening
    // does not carry over. The discount restarts at zero and the amount to collect at the full
    // total.
    this.sellerCode.setObject(this.owner.frame.seller.getObject());
    this.sellerName.setObject(this.owner.frame.sellerName.getObject());
    this.customerCode.setObject(this.owner.frame.client.getObject());
    this.customerName.setObject(this.owner.frame.clientName.getObject());
    this.customerBlocked.setObject(this.owner.frame.clientBlocked.getObject());
    this.customerNotes.setObject(this.owner.frame.clientNotes.getObject());
    this.total.setObject(this.owner.frame.total.getObject());
    this.discount.setObject(Amounts.ZERO);
    this.collection.setObject(this.owner.frame.total.getObject());
    // Each new note defaults to printing on and email off.
    this.printButton.setSelected(true);
    this.emailButton.setSelected(false);
    this.noteNotes.setObject(this.owner.frame.internalNotes);

    this.tabs.setSelectedIndex(0);
    UiUtil.focusLater(2, this.sellerCode);
    setActive(this.owner.isActive());

    super.onOpen();
  }

  @Override
  public void save() throws SQLException, ValidationException {
    //Comprobación de bloqueos
    this.owner.checkCustomerBlocked(this.customerBlocked);

    // Four values go in a fixed order (seller, customer, amount to collect, note text) and are
    // passed with type "N" to the owner's statement builder.
    XArray values = new XArray();
    values.add(this.sellerCode.getObject());
    values.add(this.customerCode.getObject());
    values.add(this.collection.getObject());
    values.add(this.noteNotes.getObject());

    Integer ticket;
    // The try-with-resources block closes the statement once the update has run, before the ticket
    // number is read.
    try (PreparedStatement statement = this.owner.buildFinalizeStatement("N",
      values)) {
      statement.executeUpdate();
    }
    // The ticket number is read from the owner after the update and is used for both printing and
    // email.
    ticket = this.owner.lastTicketNumber();

    //Imprimir nota
    if (this.printButton.isSelected()) {
      // Calls printReceipt, not the printReceiptAsync variant that the ticket dialog uses.
      this.owner.printReceipt(ticket, "N");
    }

    //Enviar e-mail
    if (this.emailButton.isSelected()) {
      // Email is sent with prices shown and with null cash paid, change and change label, since
      // this dialog has none of those fields.
      this.owner.mailTicketAsync(ticket, this.owner.frame.forTicket, true,
        null, null, null);
    }
  }

}
