package app.sales;

import javax.swing.JComponent;

/**
 * The customer types (CLIENTEST): the VAT, payment method, rate, discounts and delivery note and
 * invoice options that a customer of the type takes by default (CustomerForm reads them).
 */
class CustomerTypeDetail extends BaseForm {

    private final TextField codeField = new LookupField(3);
    private final TextField nameField = new TextField(40);
    private final CheckBox vatField = new CheckBox("I V A");
    private final CheckBox equivalenceField = new CheckBox("Recargo de equivalencia");
    private final TextField paymentFormField = new LookupField(2);
    private final TextField paymentFormName = new TextField(30);
    private final LookupField rateField = new LookupField(1);
    private final LookupField discountTypeField = new LookupField(1);
    private final CheckBox valueDeliveryNotes = new CheckBox("Valorar albaranes");
    private final CheckBox groupDeliveryNotes = new CheckBox("Agrupar albaranes");
    private final CheckBox breakDownDeliveryNotes = new CheckBox("Desglosar albaranes");
    private final CheckBox breakDownArticles = new CheckBox("Desglosar artículos");
    private final CheckBox groupArticles = new CheckBox("Agrupar artículos");
    private final DecimalField commercialDiscount = new DecimalField(2, 0, false);
    private final DecimalField specialDiscount = new DecimalField(2, 0, false);
    private final DecimalField paymentDiscount = new DecimalField(2, 0, false);
    private final DecimalField financialExpenses = new DecimalField(2, 0, false);

    final CustomerTypeForm owner;

    CustomerTypeDetail(CustomerTypeForm owner) {
	super(owner, "CLIENTEST", "Tipos de clientes");
	this.owner = owner;
	DataRow row = getRow();
	row.bind("CODIGO", codeField);
	row.bind("NOMBRE", nameField);
	row.bind("IVA", vatField);
	row.bind("REQUIV", equivalenceField);
	row.bind("FORMAPAGO", paymentFormField);
	row.bind("TARIFA", rateField);
	row.bind("DESCUENTO", discountTypeField);
	row.bind("ALBVALOR", valueDeliveryNotes);
	row.bind("ALBAGRUP", groupDeliveryNotes);
	row.bind("ALBDESGL", breakDownDeliveryNotes);
	row.bind("FARTDESGL", breakDownArticles);
	row.bind("FARTAGRUP", groupArticles);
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
	setDefault(rateField, 1);
	setDefault(vatField, Boolean.TRUE);
	for (DecimalField f : new DecimalField[] { commercialDiscount, specialDiscount, paymentDiscount, financialExpenses })
	    setDefault(f, 0);
    }

    /** Lays out the fields in the owner window. */
    void build() {
	FormPanel panel = new FormPanel();
	panel.setBorder(new PanelBorder());
	panel.addRow("Código:", codeField);
	panel.addRow("Nombre:", nameField);
	panel.addRow("Forma de pago:", paymentFormField, paymentFormName);
	panel.addRow("Tarifa:", rateField);
	panel.addRow("Tipo de descuento:", discountTypeField);
	panel.addRow("", vatField);
	panel.addRow("", equivalenceField);
	panel.addRow("Descuento comercial:", commercialDiscount, "%");
	panel.addRow("Descuento especial:", specialDiscount, "%");
	panel.addRow("Descuento pronto pago:", paymentDiscount, "%");
	panel.addRow("Gastos financieros:", financialExpenses, "%");
	for (CheckBox c : new CheckBox[] { valueDeliveryNotes, groupDeliveryNotes, breakDownDeliveryNotes, breakDownArticles, groupArticles })
	    panel.addRow("", c);
	owner.registerFields(new JComponent[] { nameField });
	getContentPanel().add(panel);
    }
}
