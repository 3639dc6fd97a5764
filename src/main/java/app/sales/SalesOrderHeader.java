/*
 * Sales order header form: it binds the order's own columns to widgets and links customer,
 * contact, payment method, representative, zone manager and per-customer commission rows from
 * their tables. It also builds the tabbed detail panel, whose lines tab comes from the shared
 * OrderContext. Hidden ValueHolders filled by those links feed the risk figures. blockedFlag stops
 * saving here and in SalesOrderLines. A checkbox gates the transport address fields and empties
 * them when it is off. Menu items are dispatched by their exact label text.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class SalesOrderHeader extends OrderFormBase {

	/**
	 * Receives the customer's FORVENPED format in initSpecific and is added to the key row by
	 * buildKeyRow.
	 */
	lib.util.ValueHolder formatField = new lib.util.ValueHolder();
	/**
	 * Filled from the customer's BLOQUEADO column; save refuses the order while it holds
	 * Boolean.TRUE, and SalesOrderLines.save reads it to refuse new lines.
	 */
	protected lib.util.ValueHolder blockedFlag = new lib.util.ValueHolder();
	/**
	 * Bound to CFACTURAR on the customer row and to CODIGO in buildPaymentRecord, so that second
	 * link is keyed by this value.
	 */
	protected lib.util.ValueHolder invoiceFlag = new lib.util.ValueHolder();
	protected lib.util.ValueHolder orderPaymentFlag = new lib.util.ValueHolder();
	/**
	 * Filled from PAGOSPDT by buildPaymentRecord; one of the inputs passed to riskAvailable in
	 * initListeners.
	 */
	protected lib.util.ValueHolder pdtPayments;
	private DecimalField carriageField = new DecimalField(8, 2);
	private DecimalField packagingField = new DecimalField(8, 2);
	private TextField representativeCode;
	private TextField representativeName;
	private DecimalField commissionField;
	private TextField zoneManagerCode;
	private TextField zoneManagerName;
	private DecimalField zoneCommissionField;
	private TextField tariffField;
	private TextField discountField;
	private TextField customerTariffField;
	private CheckBox transportCheckBox;
	private TextField transportNameFiscal;
	private TextField transportTradeName;
	private TextField transportAddress;
	private TextField transportAddress2;
	private TextField transportPostalCode;
	private TextField transportCity;
	private TextField transportProvince;
	private TextField transportCountry;
	private TextField transportPhone;
	private TextField transportEmail;
	private TextField transportContact;
	/**
	 * The tab indexes 2 and 3 used by updateShippingEnabled and updateTransport refer to the pane
	 * built in createDetailPanel.
	 */
	private TabbedPane tabs;
	protected lib.util.ValueHolder pdtServices;
	protected lib.util.ValueHolder pdtInvoices;
	protected lib.util.ValueHolder creditLimit;
	protected lib.util.ValueHolder insuranceFlag;
	protected lib.util.ValueHolder insuranceField;
	/**
	 * Created on first use by cancelRestos and reused on later calls; budgetAction works the same
	 * way in generateBudget.
	 */
	private RestosAction restosAction;
	private BudgetAction budgetAction;

	/**
	 * The shared order context: settings, party table and label, the lines form, the tariff action
	 * and the current key all come from here.
	 */
	final OrderContext context2;

	/**
	 * Passing setup as false skips setUp, so the caller must run it; all widgets are created
	 * before that call, so anything setUp reaches is already built.
	 */
	protected SalesOrderHeader(OrderContext ctx, boolean setup) {
		super(ctx);
		context2 = ctx;
		
		// These widths come from context2.settings, so the fields are built here and not in
		// initializers, which run before context2 is assigned.
		representativeCode = new LookupField(context2.settings.getLevelLimit());
		representativeName = new TextField(40);
		commissionField = new DecimalField(4, 2, false);
		zoneManagerCode = new LookupField(context2.settings.getLevelLimit());
		zoneManagerName = new TextField(40);
		zoneCommissionField = new DecimalField(4, 2, false);

		tariffField = new LookupField(1);
		discountField = new LookupField(1);
		customerTariffField = new TextField(10);
		transportCheckBox = new CheckBox("Especificar dirección de trasporte");
		transportNameFiscal = new TextField(40);
		transportTradeName = new TextField(40);
		transportAddress = new TextField(40);
		transportAddress2 = new TextField(40);
		transportPostalCode = new TextField(8, true);
		transportCity = new TextField(40);
		transportProvince = new TextField(40);
		transportCountry = new TextField(40);
		transportPhone = new TextField(15);
		transportEmail = new TextField(40, 120);
		transportContact = new TextField(40);

		// A placeholder with no tabs until createDetailPanel replaces it; the tab-count checks in
		// updateShippingEnabled and updateTransport skip the tab step while it is empty.
		tabs = new TabbedPane();

		// Campos que no están vinculados a ningún componente gráfico
		pdtPayments = new lib.util.ValueHolder();
		pdtServices = new lib.util.ValueHolder();
		pdtInvoices = new lib.util.ValueHolder();
		creditLimit = new lib.util.ValueHolder();
		insuranceFlag = new lib.util.ValueHolder();
		insuranceField = new lib.util.ValueHolder();
		
		if (setup)
			setUp();
	}

	/**
	 * Adds the header's own columns after the base bindings. The T-prefixed columns hold the
	 * transport address that updateTransport clears when its checkbox is off.
	 */
	@Override
	protected void bindFields(DataRow dataRecord) {
		super.bindFields(dataRecord);
		dataRecord.bind("PORTES", carriageField);
		dataRecord.bind("EMBALAJES", packagingField);
		dataRecord.bind("REPRESENTANTE", representativeCode);
		dataRecord.bind("COMISION", commissionField);
		dataRecord.bind("JEFEZONA", zoneManagerCode);
		dataRecord.bind("COMISIONJ", zoneCommissionField);
		dataRecord.bind("TARIFA", tariffField);
		dataRecord.bind("DESCUENTO", discountField);
		dataRecord.bind("TARIFACLI", customerTariffField);
		dataRecord.bind("TNOMBREF", transportNameFiscal);
		dataRecord.bind("TNOMBREC", transportTradeName);
		dataRecord.bind("TDOMICILIO", transportAddress);
		dataRecord.bind("TDOMICILIO2", transportAddress2);
		dataRecord.bind("TCPOSTAL", transportPostalCode);
		dataRecord.bind("TPOBLACION", transportCity);
		dataRecord.bind("TPROVINCIA", transportProvince);
		dataRecord.bind("TPAIS", transportCountry);
		dataRecord.bind("TTELEFONO", transportPhone);
		dataRecord.bind("TEMAIL", transportEmail);
		dataRecord.bind("TCONTACTO", transportContact);
	}

	/**
	 * Sets zero defaults for both commissions, carriage and packaging, and an unchecked transport
	 * box for new orders.
	 */
	@Override
	protected void initLinks() {
		super.initLinks();
		setDefault(commissionField, Amounts.ZERO);
		setDefault(zoneCommissionField, Amounts.ZERO);
		// Tariff, discount and customer tariff are made read-only here and nothing in this class
		// enables them again, so they only show what the stored row holds.
		setFieldEnabled(tariffField, false);
		setFieldEnabled(discountField, false);
		setFieldEnabled(customerTariffField, false);
		setDefaultState(transportCheckBox, false);
		setDefault(carriageField, Amounts.ZERO);
		setDefault(packagingField, Amounts.ZERO);
	}

	/**
	 * The key row also carries FORMATO through formatField, so the order format travels with the
	 * order's key.
	 */
	@Override
	protected DataRow buildKeyRow() {
		DataRow keyRow = super.buildKeyRow();
		keyRow.bind("FORMATO", formatField);
		return keyRow;
	}

	/**
	 * Declares the lookup and link rows. Each DataRow binds table columns to form values, and
	 * addLookup or addLink attaches it to a table by the listed key columns. The order is:
	 * customer, the customer's contact name, the payment record, representative, zone manager, and
	 * the commission for the customer-representative pair.
	 */
	@Override
	protected void initSpecific() {
		// Separate FieldValue wrappers over paymentMethod and paymentMethodName; linkReference
		// ties the pair to FORMASPAGO just after the customer lookup.
		lib.util.FieldValue paymentLookup = new lib.util.FieldValue(paymentMethod);
		lib.util.FieldValue paymentNameLookup = new lib.util.FieldValue(paymentMethodName);
		// TIPO is taken from context2.contactType, so this header works for whatever party type
		// the context is set up with.
		lib.util.ConstantValue customerTypeValue = new lib.util.ConstantValue(context2.contactType);
		DataRow row;

		// Customer row: looked up on CODIGO = department, it copies the status, risk, currency,
		// discount and default values from the party table into the header.
		row = new DataRow();
		row.bind("CODIGO", department);
		row.bind("TIPO", customerTypeValue);
		row.bind("IVA", confirmed);
		row.bind("RLIMITE", blocked);
		row.bind("RSEGURO", insuranceField);
		row.bind("PAGOSPDT", approved);
		row.bind("PDTSERV", closed);
		row.bind("PDTFACT", billed);
		row.bind("BLOQUEADO", blockedFlag);
		row.bind("CFACTURAR", invoiceFlag);
		// The customer's order format, else format 1, goes with the order's key to its mail (the Menú's e-mail).
		row.bind("FORVENPED", new lib.util.DefaultedValue(formatField, 1));
		row.bind("MONEDA", currencyField);
		// These LinkedFields carry a null default, unlike the Amounts.ZERO ones below,
		// so a customer without a representative or carriage type leaves those fields empty.
		row.bind("REPRESENTANTE", new lib.util.DefaultedValue(representativeCode, null));
		row.bind("TPORTES", new lib.util.DefaultedValue(transport, null));
		row.bind("FORMAPAGO", new lib.util.DefaultedValue(paymentLookup));
		row.bind("DTOCOM", new lib.util.DefaultedValue(lineDiscount));
		row.bind("DTOESP", new lib.util.DefaultedValue(orderDiscount));
		row.bind("DTOPPAG", new lib.util.DefaultedValue(paymentDiscount));
		// Subclass columns are added to this row before addLookup registers it.
		addExtraFields(row);
		// Looks up the context's party table and uses its label for messages; setLabel below
		// reuses the same label for department.
		addLookup("CODIGO", row, context2.partyTable, context2.partyLabel);

		setLabel(department, context2.partyLabel);
		linkReference(paymentLookup, paymentNameLookup, "FORMASPAGO");

		// Nombre fiscal del cliente en sus contactos
		row = new DataRow();
		row.bind("TIPO", customerTypeValue);
		row.bind("CODIGO", department);
		row.bind("NOMBREF", departmentName);
		addContactFields(row);
		// The same row is linked to CONTACTOS by TIPO and CODIGO and to CLIENTES by CODIGO.
		addLink("TIPO,CODIGO", row, "CONTACTOS");
		addLink("CODIGO", row, "CLIENTES");

		// Receives paymentNameLookup, so the payment record is linked to the same name wrapper as
		// the customer row.
		buildPaymentRecord(paymentNameLookup);
		addLookup(paymentMethod, paymentMethodName, "FORMASPAGO", "Forma de pago");

		// Representantes
		lib.util.ConstantValue repCustomerType = new lib.util.ConstantValue("R");

		row = new DataRow();
		row.bind("CODIGO", representativeCode);
		row.bind("TIPO", repCustomerType);
		// Picking a representative brings in their COMISION and JEFEZONA, with a zero default for
		// the commission and a null default for the zone manager.
		row.bind("COMISION", new lib.util.DefaultedValue(commissionField, Amounts.ZERO));
		row.bind("JEFEZONA", new lib.util.DefaultedValue(zoneManagerCode, null));
		addLookup("CODIGO", row, "REPRESENTANTES", "Representante");

		row = new DataRow();
		row.bind("TIPO", repCustomerType);
		row.bind("CODIGO", representativeCode);
		row.bind("NOMBREF", representativeName);
		addLink("TIPO,CODIGO", row, "CONTACTOS");
		addLink("CODIGO", row, "REPRESENTANTES");

		// Jefes de zona
		row = new DataRow();
		row.bind("CODIGO", zoneManagerCode);
		row.bind("TIPO", repCustomerType);
		// Zone managers come from the same REPRESENTANTES table with the same "R" type; only
		// COMISIONJ is copied, with a zero default.
		row.bind("COMISIONJ", new lib.util.DefaultedValue(zoneCommissionField, Amounts.ZERO));
		addLookup("CODIGO", row, "REPRESENTANTES", "Jefe de zona");

		row = new DataRow();
		row.bind("TIPO", repCustomerType);
		row.bind("CODIGO", zoneManagerCode);
		row.bind("NOMBREF", zoneManagerName);
		addLink("TIPO,CODIGO", row, "CONTACTOS");
		addLink("CODIGO", row, "REPRESENTANTES");

		// Comisión del representante para el cliente
		row = new DataRow();
		row.bind("CLIENTE", department);
		row.bind("REPRESENTANTE", representativeCode);
		// Keyed on both customer and representative; COMISION is wrapped here without a default,
		// unlike the representative row above.
		row.bind("COMISION", new lib.util.DefaultedValue(commissionField));
		addLink("CLIENTE,REPRESENTANTE", row, "REPCOMISIONES");
	}

	/** Campos extra que se añaden a la fila de datos de la cabecera; sobrescribir si procede. */
	protected void addExtraFields(DataRow row) {
	}
	
	/** Campos extra que se añaden a la fila de datos de los contactos; sobrescribir si procede. */
	protected void addContactFields(DataRow row) {
	}

	/** 
	 * Enlaza los datos del cliente y su forma de pago con la referencia indicada.
	 */
	protected void buildPaymentRecord(lib.util.ValueSource sourceLookup) {
		// A second link on the party table, keyed by invoiceFlag as CODIGO. It fills the hidden
		// pending and risk holders and the payment method and discount fields.
		lib.util.FieldValue paymentMethodLookup = new lib.util.FieldValue(paymentMethod);
		DataRow row = new DataRow();
		row.bind("CODIGO", invoiceFlag);
		row.bind("PAGOSPDT", pdtPayments);
		row.bind("PDTSERV", pdtServices);
		row.bind("PDTFACT", pdtInvoices);
		row.bind("RLIMITE", creditLimit);
		row.bind("RSEGURO", insuranceFlag);
		row.bind("FORMAPAGO", new lib.util.DefaultedValue(paymentMethodLookup));
		row.bind("DTOCOM", new lib.util.DefaultedValue(lineDiscount));
		row.bind("DTOESP", new lib.util.DefaultedValue(orderDiscount));
		row.bind("DTOPPAG", new lib.util.DefaultedValue(paymentDiscount));
		addLink("CODIGO", row, context2.partyTable);
		// Links this record's payment method to the given name source through FORMASPAGO;
		// initSpecific passes its own name wrapper.
		linkReference(paymentMethodLookup, sourceLookup, "FORMASPAGO");
	}
	
	@Override
	protected void initListeners() {
		super.initListeners();
		// Risk figures are recomputed on every change of department, and on each record shown, using the hidden fields
		// filled by buildPaymentRecord.
		lib.util.Callback risk = () -> riskAvailable.bindFractionSources(blocked, insuranceField, approved, closed,
					billed, creditLimit, insuranceFlag,
					pdtPayments, pdtServices, pdtInvoices);
		onChange(department, risk);
		onRecordChanged(risk);
		// Keeps the checkbox in step with the loaded record: selected only when TNOMBREF has a
		// value. If the state changes, the item listener runs updateTransport, which with the box
		// cleared also empties the other transport fields.
		onRecordChanged(() -> {
			transportCheckBox.setSelected(transportNameFiscal.getObject() != null);
		});
		bindTransportToggle();
	}

	/**
	 * Links the checkbox to updateTransport, applies the current state once, and adds a validator
	 * on the fiscal name.
	 */
	private void bindTransportToggle() {
		// Cuando se cambia el estado seleccionado de transportCheckBox se habilitan o
		// deshabilitan todos los campos relativos a la dirección de transporte
		transportCheckBox.addItemListener(e -> updateTransport());
		// Runs once now, because the item listener only reacts to later changes of the selection.
		updateTransport();
		// The fiscal name is required only while the box is checked. The SQLException passes
		// through rethrow so it can leave the lambda undeclared.
		addValidator(transportNameFiscal, () -> {
			try {
				if (transportCheckBox.isSelected() && transportNameFiscal.getObject() == null)
					throw new SQLException("Si se indica dirección de transporte, es necesario introducir al menos el nombre fiscal.");
			} catch (Throwable e) {
				throw rethrow(e);
			}
		});
	}

	/**
	 * Also enables or disables tab index 2, "Dirección envío" in createDetailPanel, together with
	 * the delivery address checkbox.
	 */
	@Override
	protected void updateShippingEnabled() {
		super.updateShippingEnabled();
		boolean enabled = deliveryAddressEnabled.isSelected();
		if (tabs.getTabCount() > 1)
			tabs.setEnabledAt(2, enabled);
	}

	/**
	 * Enables the eleven transport fields and tab index 3, "Dirección transporte", to match the
	 * checkbox.
	 */
	private void updateTransport() {
		boolean enabled = transportCheckBox.isSelected();
		if (tabs.getTabCount() > 2)
			tabs.setEnabledAt(3, enabled);
		setFieldEnabled(transportNameFiscal, enabled);
		setFieldEnabled(transportTradeName, enabled);
		setFieldEnabled(transportAddress, enabled);
		setFieldEnabled(transportAddress2, enabled);
		setFieldEnabled(transportPostalCode, enabled);
		setFieldEnabled(transportCity, enabled);
		setFieldEnabled(transportProvince, enabled);
		setFieldEnabled(transportCountry, enabled);
		setFieldEnabled(transportPhone, enabled);
		setFieldEnabled(transportEmail, enabled);
		setFieldEnabled(transportContact, enabled);
		// With the box unchecked, all T-columns are set to null, so no transport address stays in
		// the bound columns.
		if (!enabled) {
			// Limpiar todos los campos de dirección de transporte
			transportNameFiscal.setObject((Object) null);
			transportTradeName.setObject((Object) null);
			transportAddress.setObject((Object) null);
			transportAddress2.setObject((Object) null);
			transportPostalCode.setObject((Object) null);
			transportCity.setObject((Object) null);
			transportProvince.setObject((Object) null);
			transportCountry.setObject((Object) null);
			transportPhone.setObject((Object) null);
			transportEmail.setObject((Object) null);
			transportContact.setObject((Object) null);
		}
	}

	/**
	 * The tab order is fixed: 0 Datos, 1 Líneas, 2 Dirección envío, 3 Dirección transporte, then
	 * the two notes tabs and documents. Reordering breaks the index-based enabling in
	 * updateShippingEnabled and updateTransport. The lines tab comes from context2.linesForm.
	 */
	@Override
	protected TabbedPane createDetailPanel() {
		tabs = new TabbedPane();
		tabs.addTab("Datos", buildDataPanel());
		tabs.addTab("Líneas", context2.linesForm.createTabs());
		tabs.addTab("Dirección envío", buildShippingPanel());
		tabs.addTab("Dirección transporte", buildTransportPanel());
		tabs.addTab("Observaciones", notes);
		tabs.addTab("Obs. internas", internalNotes);
		tabs.addTab("Documentos", createDocumentsPanel());
		return tabs;
	}

	/**
	 * The left column of order fields sits beside the initVatFields panel, and the
	 * loadPendingOrders panel goes below both.
	 */
	private JComponent buildDataPanel() {
		FormPanel leftPanel = new FormPanel();
		leftPanel.setBorder(new PanelBorder());
		// Focus moves from the order date straight to the service date.
		UiUtil.setNextFocus(orderDate, new JComponent[]{serviceDate});
		leftPanel.addRow("Fecha servicio:", serviceDate);
		leftPanel.addRow("  Hora:", serviceLookup);
		leftPanel.addRow("Proyecto:", project, projectCode);
		leftPanel.addRow("Referencia:", reference);
		leftPanel.addGap(6);
		leftPanel.addRow("Tipo de portes:", transport, transportName);
		leftPanel.addRow("Portes:", carriageField);
		leftPanel.append("  Embalajes:");
		leftPanel.addRow(packagingField);
		// Without extended features, packaging gets the EXTENDED icon and is marked through
		// context2.markExtended.
		if (!context2.hasExtendedFeatures()) {
			leftPanel.append(Icons.EXTENDED);
			context2.markExtended(new JComponent[]{packagingField});
		}
		leftPanel.addGap(6);
		leftPanel.addRow("Moneda:", currencyField, currencyName);
		leftPanel.addRow("Cambio:", exchangeRate, exchangeDate);

		JPanel headerPanel = new JPanel(new BorderLayout());
		headerPanel.add(leftPanel, BorderLayout.WEST);
		headerPanel.add(initVatFields(), BorderLayout.CENTER);

		JPanel dataPanel = new JPanel(new BorderLayout());
		dataPanel.add(headerPanel, BorderLayout.NORTH);
		dataPanel.add(loadPendingOrders(), BorderLayout.CENTER);
		return dataPanel;
	}

	/**
	 * Protected so subclasses can replace the right-hand block: payment method; each discount
	 * percentage paired on one row with the served, cancelled or pending total; then the tariff
	 * fields.
	 */
	protected JComponent initVatFields() {
		FormPanel rightPanel = new FormPanel();
		rightPanel.setBorder(new PanelBorder());

		rightPanel.addGap(2);
		rightPanel.append("Forma de pago:", FormPanel.LABEL);
		rightPanel.addCell(paymentMethod, 4);
		rightPanel.addRow(paymentMethodName);
		rightPanel.addGap(6);

		rightPanel.append("Dto. comercial:", FormPanel.LABEL);
		rightPanel.addRow(lineDiscount);
		rightPanel.append("%");
		rightPanel.append("   Servido:", FormPanel.LABEL);
		rightPanel.addRow(totalServed);
		rightPanel.newRow();

		rightPanel.append("Dto. especial:", FormPanel.LABEL);
		rightPanel.addRow(orderDiscount);
		rightPanel.append("%");
		rightPanel.append("   Anulado:", FormPanel.LABEL);
		rightPanel.addRow(totalCancelled);
		rightPanel.newRow();

		rightPanel.append("Dto. pronto pago:", FormPanel.LABEL);
		rightPanel.addRow(paymentDiscount);
		rightPanel.append("% ");
		rightPanel.append("   Pdte:", FormPanel.LABEL);
		rightPanel.addRow(totalPending);
		rightPanel.newRow();

		rightPanel.addGap(6);

		rightPanel.addRow("Tipo de tarifa:", tariffField, 3);
		rightPanel.append(" T. dto:");
		rightPanel.addRow(discountField);
		rightPanel.append(" T. especial:");
		rightPanel.addRow(customerTariffField);
		return rightPanel;
	}

	/**
	 * The representative and zone-manager rows appear only when context2.usesRepresentatives(),
	 * and their commission fields only if showsCommissions() is also true. The budget fields are
	 * always added.
	 */
	protected FormPanel loadPendingOrders() {
		FormPanel outPanel = new FormPanel();
		outPanel.setBorder(new PanelBorder());

		if (context2.usesRepresentatives()) {
			outPanel.addRow("Representante:", representativeCode, representativeName);
			if (context2.showsCommissions()) {
				outPanel.append(" Comisión:");
				outPanel.addRow(commissionField);
				outPanel.append("%");
			}
			outPanel.addRow("Jefe de zona:", zoneManagerCode, zoneManagerName);
			if (context2.showsCommissions()) {
				outPanel.append(" Comisión:");
				outPanel.addRow(zoneCommissionField);
				outPanel.append("%");
			}
		}
		outPanel.addRow("Presupuesto:", advanceYear, advanceSeries);
		outPanel.addRow(advanceNumber);
		outPanel.addRow(advanceDate);
		return outPanel;
	}

	/**
	 * Lays out the base form's delivery address fields under the deliveryAddressEnabled checkbox,
	 * whose state updateShippingEnabled reads.
	 */
	private JComponent buildShippingPanel() {
		FormPanel panel = new FormPanel();
		panel.setBorder(new PanelBorder());
		panel.addRow("", deliveryAddressEnabled);
		panel.addRow("Nombre fiscal:", recipientName);
		panel.addRow("Nombre comercial:", tradeName);
		panel.addRow("Domicilio:", street);
		panel.addRow("'' :", street2);
		panel.addRow("Código postal:", postalCode);
		panel.addRow("Población:", city);
		panel.addRow("Provincia:", province);
		panel.addRow("País:", country);
		panel.addRow("Teléfono:", phone);
		panel.addRow("e-mail:", email);
		panel.addRow("Contacto:", contact);
		return panel;
	}

	/**
	 * Same layout as the shipping panel, for the fields this class binds to the T-columns and
	 * gates with transportCheckBox.
	 */
	private JComponent buildTransportPanel() {
		FormPanel panel = new FormPanel();
		panel.setBorder(new PanelBorder());
		panel.addRow("", transportCheckBox);
		panel.addRow("Nombre fiscal:", transportNameFiscal);
		panel.addRow("Nombre comercial:", transportTradeName);
		panel.addRow("Domicilio:", transportAddress);
		panel.addRow("'' :", transportAddress2);
		panel.addRow("Código postal:", transportPostalCode);
		panel.addRow("Población:", transportCity);
		panel.addRow("Provincia:", transportProvince);
		panel.addRow("País:", transportCountry);
		panel.addRow("Teléfono:", transportPhone);
		panel.addRow("e-mail:", transportEmail);
		panel.addRow("Contacto:", transportContact);
		return panel;
	}

	/**
	 * A served order gets its own warning in place of the base confirmation, and the user's answer
	 * is returned directly. Example: served 3.00 shows this dialog; served 0 or null goes to
	 * super.confirmDelete().
	 */
	@Override
	public boolean confirmDelete() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		BigDecimal served = totalServed.getDecimal();
		if (served != null && served.signum() != 0)
			return Dialogs.confirm(getContext(), getTitle(),
				"El pedido está servido.\n\n¿Desea borrarlo de todas formas?", "Sí", "No", Dialogs.QUESTION);
		return super.confirmDelete();
	}

	/**
	 * Refuses to save while the customer's BLOQUEADO flag is TRUE; a null value counts as not
	 * blocked. The SQLException goes through rethrow because save does not declare it.
	 */
	@Override
	public void save() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		try {
			if (blockedFlag != null && Boolean.TRUE.equals(blockedFlag.getObject()))
				throw new SQLException("El " + context2.partyLabel + " está bloqueado");
			super.save();
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * The record-specific items are enabled only for an existing, non-empty record; "Borrar líneas
	 * servidas" is left unchanged.
	 */
	@Override
	public void updateMenu() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		boolean enabled = !isNewRecord() && !isEmptyRecord();
		PopupMenu menu = getMenu();
		menu.setItemEnabled("Anular restos de los artículos sin stock", enabled);
		menu.setItemEnabled("Generar presupuesto a partir del pedido", enabled);
		menu.setItemEnabled("Asignar tarifa al pedido", enabled);
		menu.setItemEnabled("Enviar el pedido por e-mail", enabled);
		super.updateMenu();
	}

	/**
	 * Dispatches by exact label text, so these strings must match addMenuItems and updateMenu
	 * character for character. Unknown labels go to the base class.
	 */
	@Override
	public void onMenuAction(Object itemLabel) throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		if ("Anular restos de los artículos sin stock".equals(itemLabel))
			cancelRestos();
		else if ("Borrar líneas servidas".equals(itemLabel))
			deleteLines("servidas");
		else if ("Generar presupuesto a partir del pedido".equals(itemLabel))
			generateBudget();
		else if ("Asignar tarifa al pedido".equals(itemLabel))
			cancelRemainder();
		else if ("Enviar el pedido por e-mail".equals(itemLabel))
			getContext().openForm("MailVenPedidos", context2.getCurrentKey());
		else
			super.onMenuAction(itemLabel);
	}
	
	/**
	 * The budget item is added only with the PRESUPUESTOS module and the tariff item only with
	 * extended features; the others are always added.
	 */
	@Override
	protected void addMenuItems(PopupMenu menu) {
		super.addMenuItems(menu);
		menu.addItem("Anular restos de los artículos sin stock");
		menu.addItem("Borrar líneas servidas");
		if (getContext().hasModule("PRESUPUESTOS"))
			menu.addItem("Generar presupuesto a partir del pedido");
		if (context2.hasExtendedFeatures())
			menu.addItem("Asignar tarifa al pedido");
		menu.addItem("Enviar el pedido por e-mail");
	}

	/**
	 * Repeats the new-or-empty check that updateMenu uses, then creates the RestosAction once and
	 * reopens it on later calls.
	 */
	private void cancelRestos() {
		if (isNewRecord() || isEmptyRecord())
			return;
		if (restosAction == null)
			restosAction = new RestosAction(context2);
		restosAction.open();
	}

	/**
	 * Same pattern as cancelRestos, with BudgetAction.
	 */
	private void generateBudget() {
		if (isNewRecord() || isEmptyRecord())
			return;
		if (budgetAction == null)
			budgetAction = new BudgetAction(context2);
		budgetAction.open();
	}

	/**
	 * The AssignTariffAction is kept on context2, so this menu and the lines form's menu share one
	 * instance; refresh runs before every open. Unlike the two methods above, there is no
	 * new-or-empty check.
	 */
	protected void cancelRemainder() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		if (context2.tariffAction == null)
			context2.tariffAction = new AssignTariffAction(context2);
		context2.tariffAction.refresh();
		context2.tariffAction.open();
	}

	/** Relanza la excepción indicada sin necesidad de declararla. */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call site and the cast is unchecked after
		// erasure, so any Throwable, checked or not, propagates unchanged. Callers write "throw
		// rethrow(e)" so the compiler sees the branch end.
		throw (T) thrown;
	}
}
