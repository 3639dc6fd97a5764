/*
 * Edits the header of a delivery note in the owner's header table and registers itself as
 * owner.headerForm. The line form reads that reference for the customer, the CAMBIO field,
 * tariffs, the discount-rules flag in totalField and the per-VAT-type values in amounts. buildForm
 * sets the required fields and defaults, adds the budget and project lookups, and locks the tax
 * percentages and payment form when conditions may not be changed.
 */
package app.sales;

import lib.util.XDate;

public class DeliveryNoteHeaderForm extends FormBase {
	protected LookupField customer;

	protected TextField reference;
	protected TextField remarks;
	protected lib.util.ValueHolder totalField, customerAddress, customerCity, customerTaxId,
			customerPhone, customerContact, customerEmail, paymentField;
	protected DateField issueDate;
	protected TextField year;
	protected TextField series;
	protected TextField number;
	protected TextField date;
	protected TextField projectCode;
	protected TextField projectName;
	protected TextField paymentForm;
	protected TextField partyRef;
	protected DecimalField vatPercent, surchargePercent, retentionPercent, totalAmount;
	protected TextField paymentDay;
	protected TextField documentText;
	protected DecimalField baseAmount, taxAmount;
	protected DerivedAmountField dataSource;
	protected TextArea notesField;
	/**
	 * One holder per VAT type, indexed by type minus one. The line form's unitPriceFor reads them
	 * and falls back to the params rate when one is null.
	 */
	protected lib.util.ValueHolder[] amounts;

	final DeliveryNoteForm owner;

	protected DeliveryNoteHeaderForm(DeliveryNoteForm owner, String defaultDescription, int documentType, boolean attachments) {
		super(owner, owner.headerTable, defaultDescription, documentType, attachments);
		this.owner = owner;

		// The customer code width is the accounting params' level limit.
		this.customer = new LookupField(this.owner.sourceTable.getLevelLimit());
		this.reference = new TextField(30);
		this.remarks = new DecimalField(9, 2);
		this.totalField = new lib.util.ValueHolder();
		this.customerAddress = new lib.util.ValueHolder();
		this.customerCity = new lib.util.ValueHolder();
		this.customerTaxId = new lib.util.ValueHolder();
		this.customerPhone = new lib.util.ValueHolder();
		this.issueDate = new DateField();
		this.year = new LookupField(4);
		this.series = new TextField(2);
		this.number = new LookupField(6);
		this.date = new DateField();
		this.projectCode = new LookupField(6);
		this.projectName = new TextField(30);
		this.paymentForm = new LookupField(2, false);
		this.vatPercent = new DecimalField(4, 2, false);
		this.surchargePercent = new DecimalField(4, 2, false);
		this.retentionPercent = new DecimalField(4, 2, false);
		this.totalAmount = new DecimalField(9, 2);
		this.paymentDay = new LookupField(2);
		this.documentText = new TextField(26);
		this.baseAmount = new DecimalField(8, 2);
		this.taxAmount = new DecimalField(8, 2);
		this.dataSource = new DerivedAmountField();
		this.notesField = new TextArea();
		this.amounts = new lib.util.ValueHolder[5];

		setDetailMode(true);
		// This must be set before the line form's buildFields runs, because that method reads
		// owner.headerForm.
		owner.headerForm = this;
		// The party reference width depends on the direction: 26 for purchases and 30 for sales.
		this.partyRef = new TextField(owner.direction.equals("COMPRAS") ? 26 : 30);

		// All five holders are created here, so the line form never meets a null slot.
		for (int i = 0; i < this.amounts.length; i++)
			this.amounts[i] = new lib.util.ValueHolder();
	}

	protected void buildForm() {
		setRequired(this.customer, owner.partyLabel);
		setDefault((lib.util.ValueSource)this.issueDate, XDate.CURRENT);
		// The issue date defaults to the current date and is registered as depending on the
		// customer.
		addDependency((lib.util.ValueSource)this.customer, (lib.util.ValueSource)this.issueDate);
		// The total is bound to the TOTALBARAN total, shown read-only and displayed as zero when
		// empty.
		getTotals().bindTotal("TOTALBARAN", this.totalAmount);
		setFieldEnabled(this.totalAmount, false);

		setEmptyValue(this.totalAmount, Amounts.ZERO);

		DataRow row = new DataRow();
		row.bind("ANYO", this.year);
		row.bind("SERIE", this.series);
		row.bind("NUMERO", this.number);
		row.bind("FECHA", this.date);
		// A budget is looked up by year, series and number together, and the lookup also fills its
		// date.
		addLookup("ANYO,SERIE,NUMERO", row, "PRESUPUESTOS", "Presupuesto");

		addLookup(this.projectCode, this.projectName, "PROYECTOS", "Proyecto");

		setRequired(this.paymentForm, "Forma de Pago");
		setDefault(this.vatPercent, Amounts.ZERO);
		setDefault(this.surchargePercent, Amounts.ZERO);
		setDefault(this.retentionPercent, Amounts.ZERO);
		setDefault(this.baseAmount, Amounts.ZERO);
		setDefault(this.taxAmount, Amounts.ZERO);

		keepValue(this.paymentForm);
		keepValue(this.vatPercent);
		keepValue(this.surchargePercent);
		keepValue(this.retentionPercent);
		keepValue(this.paymentDay);

		// Without the option to change conditions, the payment form and the three percentages are
		// locked, just as the line form locks price and discounts.
		if (!owner.canChangeConditions()) {
			setFieldEnabled(this.paymentForm, false);
			setFieldEnabled(this.vatPercent, false);
			setFieldEnabled(this.surchargePercent, false);
			setFieldEnabled(this.retentionPercent, false);
		}
	}
}
