/*
 * Shows a contact card backed by CONTACTOS, with the finance columns of the owner's table attached
 * as a sub-record on CODIGO. The constructor only creates the fields and sets the form to
 * auto-load, with inserts and deletes disabled. buildForm binds both rows and their lookups.
 * buildLayout then assembles the header and tabs, pulling tables and panels from the window's
 * other forms, and runs any queued after-build tasks. Most financial fields are shown but locked,
 * and save opens the owner's own form instead of writing.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class ContactForm extends BaseForm {
	/**
	 * Holds a constant, the first letter of the owner's table, which both rows bind as TIPO; for a
	 * table named CLIENTES it is C.
	 */
	lib.util.ValueSource type;
	TextField code;

	private TextField shortName;
	private TextField name;
	private TextField address, address2, postalCode, city, province, country;
	private TextField phone1, phone2, fax, email, web, contactPerson;
	private TextField startDate, endDate;
	private ComboBox taxIdType;
	private TaxIdField taxId;
	private TextField countryCode;
	private TextArea notes;

	private CheckBox vat, surcharge;
	private TextField currency, currencyName;
	private TextField paymentMethod, paymentMethodName, paymentDay1, paymentDay2, bank, bankName;

	protected DecimalField pendingPayments;
	/**
	 * Tasks queued by runAfterBuild; buildLayout runs them once both panels have been added.
	 */
	private final java.util.List<Runnable> afterBuild = new java.util.ArrayList<>();

	final ContactWindow owner;

	protected ContactForm(ContactWindow owner) {
		super(owner, "CONTACTOS", "Consulta de " + owner.table.toLowerCase());
		this.owner = owner;

		// The code and bank fields take their width from a general integer parameter.
		this.code = new LookupField(owner.params.getGeneralIntValue());
		this.shortName = new TextField(40);
		this.name = new TextField(40);
		this.address = new TextField(40);
		this.address2 = new TextField(40);
		this.postalCode = new TextField(8, true);
		this.city = new TextField(40);
		this.province = new TextField(40);
		this.country = new TextField(40);
		this.phone1 = new TextField(15);
		this.phone2 = new TextField(15);
		this.fax = new TextField(15);
		this.email = new TextField(40);
		this.web = new TextField(40);
		this.contactPerson = new TextField(40);
		this.startDate = new DateField();
		this.endDate = new DateField();
		this.taxIdType = Dictionaries.createTaxIdTypeCombo();
		this.taxId = new TaxIdField(this.taxIdType);
		this.countryCode = new TextField(2, true);
		this.notes = new TextArea();

		this.vat = new CheckBox("IVA");
		this.surcharge = new CheckBox("RECC");
		this.currency = new LookupField(2);
		this.currencyName = new TextField(20);
		this.paymentMethod = new LookupField(2);
		this.paymentMethodName = new TextField(30);
		this.paymentDay1 = new LookupField(2);
		this.paymentDay2 = new LookupField(2);
		this.bank = new LookupField(owner.params.getGeneralIntValue());
		this.bankName = new TextField(40);
		this.pendingPayments = new DecimalField(9, 2);

		this.type = new lib.util.ConstantValue(owner.table.substring(0, 1));

		setProcedure("FRM_PERSONAL");
		setDeleteEnabled(false);
		setInsertEnabled(false);
		setAutoLoad(true);

		// Without modify permission on the owner's table, the card cannot be edited.
		if (!getContext().getHiddenItems().canModify(owner.table)) {
			setEditable(false);
		}
	}

	protected void buildForm() {
		fillMainRecord(getRow());
		// Records are keyed by TIPO and CODIGO, and searches use the code and both names.
		setKeyColumns("TIPO,CODIGO");
		setSearchFields("CODIGO,NOMBREF,NOMBREC", owner.table);
		setRequired(this.shortName, "Nombre fiscal");

		// The finance row repeats TIPO and CODIGO and is attached as a sub-record of the owner's
		// table on CODIGO.
		final DataRow row = new DataRow();
		fillFinanceRecord(row);
		addSubRecord("CODIGO", row, owner.table);

		// Start date, tax id, VAT and surcharge flags, payment fields, currency and pending
		// payments are locked for editing.
		for (JComponent c : new JComponent[] { this.startDate, this.taxIdType,
				this.taxId, this.vat, this.surcharge, this.paymentDay1,
				this.paymentDay2, this.paymentMethod, this.currency, this.pendingPayments}) {
			setFieldEnabled(c, false);
		}

		setFieldEnabled(this.paymentMethod, false);
		addLookup(this.paymentMethod, this.paymentMethodName, "FORMASPAGO");
		addLookup(this.currency, this.currencyName, "MONEDAS");

		Dictionaries.bindTaxId(this, this.taxIdType, this.taxId, this.countryCode, this.country);
		Dictionaries.bind(this, this.bank, this.bankName, "BANCOS", "Banco");
	}

	private void fillMainRecord(DataRow row) {
		row.bind("TIPO", this.type);
		row.bind("CODIGO", this.code);
		row.bind("NOMBREF", this.shortName);
		row.bind("NOMBREC", this.name);
		row.bind("DOMICILIO", this.address);
		row.bind("DOMICILIO2", this.address2);
		row.bind("CPOSTAL", this.postalCode);
		row.bind("POBLACION", this.city);
		row.bind("PROVINCIA", this.province);
		row.bind("PAIS", this.country);
		row.bind("CODPAIS", this.countryCode);
		row.bind("TIPONIF", this.taxIdType);
		row.bind("DNICIF", this.taxId);
		row.bind("TELEFONO1", this.phone1);
		row.bind("TELEFONO2", this.phone2);
		row.bind("FAX", this.fax);
		row.bind("EMAIL", this.email);
		row.bind("WEB", this.web);
		row.bind("CONTACTO", this.contactPerson);
		row.bind("FALTA", this.startDate);
		row.bind("FBAJA", this.endDate);
		row.bind("OBSERV", this.notes);
	}

	/**
	 * Binds the key columns and the finance columns of the owner's table; subclasses may override
	 * it to bind more.
	 */
	protected void fillFinanceRecord(DataRow row) {
		row.bind("TIPO", this.type);
		row.bind("CODIGO", this.code);
		row.bind("IVA", this.vat);
		row.bind("RECC", this.surcharge);
		row.bind("MONEDA", this.currency);
		row.bind("FORMAPAGO", this.paymentMethod);
		row.bind("DFPAGO1", this.paymentDay1);
		row.bind("DFPAGO2", this.paymentDay2);
		row.bind("BANCO", this.bank);
		row.bind("PAGOSPDT", this.pendingPayments);
	}

	/**
	 * Tasks run only here, after both panels are in place. A task queued after this call is not
	 * run, and the list is not cleared, so a second call runs every task again.
	 */
	final void buildLayout() {
		getContentPanel().add(buildHeaderPanel(), BorderLayout.NORTH);
		getContentPanel().add(buildDetailTabs(), BorderLayout.CENTER);
		for (Runnable task : afterBuild) task.run();
	}

	/** Runs the task once the form and its layout are built. */
	protected void runAfterBuild(Runnable task) {
		afterBuild.add(task);
	}

	private JComponent buildHeaderPanel() {
		FormPanel panel = new FormPanel();
		panel.setBorder(new PanelBorder());
		panel.addRow("C\u00f3d:", this.code);
		panel.addRow("Nombre fiscal:", this.shortName);
		panel.addRow("Nombre comercial:", this.name);
		return panel;
	}

	/**
	 * The tabs come in a fixed order, with any subclass tabs from addExtraTabs placed before
	 * Observaciones. The VAT tab shows the window's vatForm table, so that form must exist when
	 * the layout is built.
	 */
	private JComponent buildDetailTabs() {
		TabbedPane tabs = new TabbedPane();
		tabs.addTab("Datos", buildTabs());
		tabs.addTab("Pagos", buildPaymentTabs());
		tabs.addTab(" IVA ", this.owner.vatForm.getTable());
		addExtraTabs(tabs);
		tabs.addTab("Observaciones", this.notes);
		return tabs;
	}

	/**
	 * The classification, tracking and documents panels come from the window's other forms, which
	 * must be set on owner before this runs.
	 */
	protected JComponent buildTabs() {
		TabbedPane tabs = new TabbedPane();
		tabs.addTab("General", buildGeneralTab());
		tabs.addTab("Facturaci\u00f3n", buildBillingTab());
		tabs.addTab("Clasificaci\u00f3n", owner.classificationForm.buildPanel());
		tabs.addTab("Seguimiento", owner.trackingForm.createAlternatePanel());
		tabs.addTab("Documentos", owner.documentsForm.createPanel());
		return tabs;
	}

	private JComponent buildGeneralTab() {
		FormPanel addressPanel = new FormPanel();
		addressPanel.setBorder(new PanelBorder());
		addressPanel.addRow("NIF:", new PairField(this.taxIdType, this.taxId, false), new PairField(this.taxId, this.taxIdType, false));
		addressPanel.addRow("Domicilio:", this.address);
		addressPanel.addRow("'' :", this.address2);
		addressPanel.addRow("C\u00f3digo postal:", this.postalCode);
		addressPanel.addRow("Poblaci\u00f3n:", this.city);
		addressPanel.addRow("Provincia:", this.province);
		addressPanel.addRow("Pa\u00eds:", this.countryCode, this.country);
		addressPanel.addRow("Tel\u00e9fonos:", this.phone1, this.phone2);
		addressPanel.addRow("Fax:", this.fax);
		addressPanel.addRow("e-mail:", this.email);
		addressPanel.addRow("web:", this.web);
		addressPanel.addRow("Contacto:", this.contactPerson);
		addressPanel.addRow("Fecha de alta:", this.startDate, "  Baja:");
		addressPanel.append(this.endDate);

		FormPanel taxBox = new FormPanel();
		taxBox.setBorder(new PanelBorder());
		taxBox.addRow(this.vat);
		taxBox.addRow(this.surcharge);

		JPanel side = new JPanel(new BorderLayout());
		side.add(taxBox, BorderLayout.NORTH);
		side.add(buildPendingPanel(), BorderLayout.CENTER);

		JPanel tab = new JPanel(new BorderLayout());
		tab.add(addressPanel, BorderLayout.WEST);
		tab.add(side, BorderLayout.CENTER);
		return tab;
	}

	/**
	 * The pending-payments amount is labelled with the currency symbol from the general params.
	 */
	protected FormPanel buildPendingPanel() {
		String label = owner.params.getGeneralParams().getCurrencySymbol();
		FormPanel panel = new FormPanel();
		panel.setBorder(new PanelBorder());
		panel.addRow("Pagos pendientes:", this.pendingPayments, label);
		return panel;
	}

	private JComponent buildBillingTab() {
		FormPanel panel = new FormPanel();
		panel.setBorder(new PanelBorder());
		panel.addRow("Moneda:", this.currency, this.currencyName);
		panel.addRow("Forma de pago:", this.paymentMethod, this.paymentMethodName);
		panel.addRow("D\u00edas fijos de pago:", this.paymentDay1, this.paymentDay2);
		panel.addGap(6);
		addBillingExtras(panel);
		panel.addRow("Banco:", this.bank, this.bankName);
		return panel;
	}

	/**
	 * Hook with no effect here. Any extras go after the gap that follows the fixed payment days
	 * and before the bank row.
	 */
	protected void addBillingExtras(FormPanel panel) {
		return;
	}

	private JComponent buildPaymentTabs() {
		TabbedPane tabs = new TabbedPane();
		tabs.addTab("Pagos pendientes", owner.pendingPaymentsForm.getTable());
		tabs.addTab("Todos los pagos", owner.paymentsForm.getTable());
		return tabs;
	}

	/**
	 * Hook with no effect here. buildDetailTabs calls it just before adding the notes tab.
	 */
	protected void addExtraTabs(TabbedPane tabs) {
		return;
	}

	@Override
	public void save() {
		// Opens the card of the owner's table on the current CODIGO; this form writes nothing itself.
		DataRow row = new DataRow("CODIGO");
		row.set("CODIGO", this.code.getObject());
		getContext().openForm(owner.table, row);
	}
}
