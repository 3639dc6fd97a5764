/*
 * Binds the CLIENTEST options of a customer type to check boxes and two lookup fields in the
 * constructor, with the rate defaulting to 1. build() then lays them out in one panel together
 * with the inherited VAT and discount fields, hands the name field to the owner window and adds
 * the panel to the content panel.
 */
package app.sales;

import javax.swing.JComponent;

/**
 * The customer types (CLIENTEST): the VAT, payment method, rate, discounts and delivery note and
 * invoice options that a customer of the type takes by default (CustomerForm reads them).
 */
class CustomerTypeDetail extends ContactTypeForm {

    private final CheckBox equivalenceField = new CheckBox("Recargo de equivalencia");
    private final LookupField rateField = new LookupField(1);
    private final LookupField discountTypeField = new LookupField(1);
    private final CheckBox valueDeliveryNotes = new CheckBox("Valorar albaranes");
    private final CheckBox groupDeliveryNotes = new CheckBox("Agrupar albaranes");
    private final CheckBox breakDownDeliveryNotes = new CheckBox("Desglosar albaranes");
    private final CheckBox breakDownArticles = new CheckBox("Desglosar artículos");
    private final CheckBox groupArticles = new CheckBox("Agrupar artículos");

    final CustomerTypeForm owner;

    CustomerTypeDetail(CustomerTypeForm owner) {
	super(owner, "CLIENTEST", "Tipos de clientes");
	this.owner = owner;
	DataRow row = getRow();
	row.bind("REQUIV", equivalenceField);
	row.bind("TARIFA", rateField);
	row.bind("DESCUENTO", discountTypeField);
	row.bind("ALBVALOR", valueDeliveryNotes);
	row.bind("ALBAGRUP", groupDeliveryNotes);
	row.bind("ALBDESGL", breakDownDeliveryNotes);
	row.bind("FARTDESGL", breakDownArticles);
	row.bind("FARTAGRUP", groupArticles);
	setDefault(rateField, 1);
    }

    /** Lays out the fields in the owner window. */
    void build() {
	FormPanel panel = createPanel();
	panel.addRow("Tarifa:", rateField);
	panel.addRow("Tipo de descuento:", discountTypeField);
	panel.addRow("", vatField);
	panel.addRow("", equivalenceField);
	// The inherited discount rows go between the VAT options and the delivery note and article
	// check boxes, which follow in the order they are bound.
	addDiscountRows(panel);
	for (CheckBox c : new CheckBox[] { valueDeliveryNotes, groupDeliveryNotes, breakDownDeliveryNotes, breakDownArticles, groupArticles })
	    panel.addRow("", c);
	// Of all the fields, only the name field is passed to the owner window.
	owner.registerFields(new JComponent[] { nameField });
	getContentPanel().add(panel);
    }
}
