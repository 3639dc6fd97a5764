package app.sales;

/**
 * The form of a type of contact (CLIENTEST, PROVEEDOREST): the VAT, payment method, discounts and
 * financial expenses that a contact of the type takes by default. Subclasses add their own columns.
 */
abstract class ContactTypeForm extends BaseForm {

    protected final TextField codeField = new LookupField(3);
    protected final TextField nameField = new TextField(40);
    protected final CheckBox vatField = new CheckBox("I V A");
    protected final TextField paymentFormField = new LookupField(2);
    protected final TextField paymentFormName = new TextField(30);
    protected final DecimalField commercialDiscount = new DecimalField(2, 0, false);
    protected final DecimalField specialDiscount = new DecimalField(2, 0, false);
    protected final DecimalField paymentDiscount = new DecimalField(2, 0, false);
    protected final DecimalField financialExpenses = new DecimalField(2, 0, false);

    ContactTypeForm(Object owner, String table, String title) {
	super(owner, table, title);
	DataRow row = getRow();
	row.bind("CODIGO", codeField);
	row.bind("NOMBRE", nameField);
	row.bind("IVA", vatField);
	row.bind("FORMAPAGO", paymentFormField);
	row.bind("DTOCOM", commercialDiscount);
	row.bind("DTOESP", specialDiscount);
	row.bind("DTOPPAG", paymentDiscount);
	row.bind("PGASFIN", financialExpenses);
	setKeyColumns("CODIGO");
	addIndex("CODIGO,NOMBRE");
	setSearchFields("NOMBRE");
	addLookup(paymentFormField, paymentFormName, "FORMASPAGO", "Forma de pago");
	setRequired(nameField, "Nombre");
	setDefault(paymentFormField, 1);
	setDefault(vatField, Boolean.TRUE);
	for (DecimalField f : new DecimalField[] { commercialDiscount, specialDiscount, paymentDiscount, financialExpenses })
	    setDefault(f, 0);
    }

    /** A panel with the code, the name and the payment method, for the rows that follow. */
    protected FormPanel createPanel() {
	FormPanel panel = new FormPanel();
	panel.setBorder(new PanelBorder());
	panel.addRow("C\u00f3digo:", codeField);
	panel.addRow("Nombre:", nameField);
	panel.addRow("Forma de pago:", paymentFormField, paymentFormName);
	return panel;
    }

    /** Adds the rows of the discounts and the financial expenses to the panel. */
    protected void addDiscountRows(FormPanel panel) {
	panel.addRow("Descuento comercial:", commercialDiscount, "%");
	panel.addRow("Descuento especial:", specialDiscount, "%");
	panel.addRow("Descuento pronto pago:", paymentDiscount, "%");
	panel.addRow("Gastos financieros:", financialExpenses, "%");
    }
}
