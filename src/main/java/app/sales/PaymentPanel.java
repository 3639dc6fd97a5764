/*
 * Builds the edit form for one PAGOS row. The constructor binds each field to its column and keys
 * the row by an automatic CODIGO. It then adds the contact and payment-method lookups, the
 * required fields and the defaults, and disables situation, payment date and bank. buildLayout
 * places those same fields on a form panel inside the content panel.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;

/**
 * The payment (PAGOS) of the payments' window: whom it is owed to (a supplier or a creditor), its
 * document, due date, payment method and amount. Its situation (pending, issued in a payment order,
 * paid), payment date and bank are set by the payment orders, and only shown here.
 */
class PaymentPanel extends BaseForm {

    final PaymentWindow owner;
    private final ComboBox contactType = new ComboBox();
    private final TextField contactCode;
    private final TextField contactName = new TextField(40);
    private final TextField document = new TextField(20);
    private final TextField dueDate = new DateField();
    private final TextField paymentMethod = new LookupField(2);
    private final TextField paymentMethodName = new TextField(30);
    private final DecimalField amount = new DecimalField(9, 2);
    private final ComboBox situation = new ComboBox();
    private final TextField paymentDate = new DateField();
    private final TextField bank;

    PaymentPanel(PaymentWindow owner) {
	super(owner, "PAGOS", "Pagos");
	this.owner = owner;
	// These two fields are sized from the owner's config, so they can only be created here in the
	// constructor, not where they are declared.
	contactCode = new LookupField(owner.config.getLevelLimit());
	bank = new TextField(owner.config.getLevelLimit());
	contactType.addOption("Proveedor", "P");
	contactType.addOption("Acreedor", "A");
	situation.addOption("Pendiente", "0");
	situation.addOption("Emitido", "1");
	situation.addOption("Pagado", "2");
	DataRow row = getRow();
	row.addColumn("CODIGO");
	row.bind("CONTIP", contactType);
	row.bind("CONCOD", contactCode);
	row.bind("DOCUMENTO", document);
	row.bind("FECHAVEN", dueDate);
	row.bind("FORMAPAGO", paymentMethod);
	row.bind("IMPORTE", amount);
	// CAMBIO belongs to the row but has no field, so its value is kept and saved without being
	// shown.
	row.addColumn("CAMBIO");
	row.bind("SITUACION", situation);
	row.bind("FECHAPAG", paymentDate);
	row.bind("BANCO", bank);
	setKeyColumns("CODIGO");
	setAutoCode(true);
	addIndex("CONTIP,CONCOD,FECHAVEN,CODIGO");
	DataRow contact = new DataRow();
	contact.bind("TIPO", contactType);
	contact.bind("CODIGO", contactCode);
	contact.bind("NOMBREF", contactName);
	// The contact is found by the pair TIPO and CODIGO. Both the type combo and the code field are
	// bound into the lookup row, so a change to either one looks up the name again.
	addLookup("TIPO,CODIGO", contact, "CONTACTOS", "Sujeto pasivo");
	addLookup(paymentMethod, paymentMethodName, "FORMASPAGO", "Forma de pago");
	setRequired(contactCode, "Sujeto pasivo");
	setRequired(dueDate, "Vencimiento");
	setRequired(amount, "Importe");
	setDefault(contactType, "P");
	setDefault(situation, "0");
	// A new payment starts at exchange rate 1. PaymentsPanelBase multiplies IMPORTE by CAMBIO, so
	// an amount of 50.00 counts as 50.00.
	setDefault("CAMBIO", Amounts.ONE);
	// The three fields stay bound, so their stored values load and show, but the user cannot edit
	// them here.
	for (JComponent c : new JComponent[] {situation, paymentDate, bank}) setFieldEnabled(c, false);
    }

    /** The payment's fields, the situation and payment below. */
    void buildLayout() {
	FormPanel panel = new FormPanel();
	panel.setBorder(new PanelBorder());
	panel.addRow("Sujeto pasivo:", contactType, contactCode);
	panel.append(contactName);
	panel.addRow("Documento:", document);
	panel.addRow("Vencimiento:", dueDate);
	panel.addRow("Forma de pago:", paymentMethod, paymentMethodName);
	panel.addRow("Importe:", amount);
	panel.addGap(4);
	panel.addRow("Situación:", situation);
	panel.addRow("Fecha de pago:", paymentDate, "  Banco:");
	panel.append(bank);
	getContentPanel().add(panel, BorderLayout.CENTER);
	owner.registerLastFields(amount);
    }
}
