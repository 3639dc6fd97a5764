package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.Callback;
import lib.util.ValueHolder;
import lib.util.ValueSource;
import lib.util.XDate;

/**
 * Header form of an order (VENPEDIDOS, or COMPEDIDOS for purchases): key, customer or supplier, dates, payment, discounts, shipping
 * address and the order totals. The window builds it and calls setUp, which runs the hooks that a
 * subclass overrides (bindFields, initLinks, initSpecific, initListeners, createDetailPanel).
 */
public class OrderFormBase extends BaseForm {

	LookupField year = new LookupField(4);
	TextField series = new TextField(2);
	LookupField number = new LookupField(6);
	protected DateField orderDate = new DateField();
	protected LookupField department;
	protected TextField departmentName = new TextField(40);
	protected ValueHolder confirmed = new ValueHolder(), blocked = new ValueHolder(), approved = new ValueHolder(),
			closed = new ValueHolder(), billed = new ValueHolder();
	protected LookupField currencyField = new LookupField(2);
	protected TextField currencyName = new TextField(16);
	protected DecimalField exchangeRate = new DecimalField(9, 6);
	protected DateField exchangeDate = new DateField();
	protected LookupField transport = new LookupField(2);
	protected TextField transportName = new TextField(30);
	protected LookupField paymentMethod = new LookupField(2);
	protected TextField paymentMethodName = new TextField(30);
	protected DecimalField lineDiscount = new DecimalField(4, 2, false);
	protected DecimalField orderDiscount = new DecimalField(4, 2, false);
	protected DecimalField paymentDiscount = new DecimalField(4, 2, false);
	protected DecimalField totalOrdered = new DecimalField(9, 2), totalServed = new DecimalField(9, 2),
			totalCancelled = new DecimalField(9, 2), totalPending = new DecimalField(9, 2);
	/** The credit left to the order's customer, from its figures or its invoicing customer's (CFACTURAR), or as its lines give it back. */
	protected DerivedAmountField riskAvailable = new DerivedAmountField();
	protected DateField serviceDate = new DateField();
	protected TimeField serviceLookup = new TimeField();
	protected LookupField project = new LookupField(6);
	protected TextField projectCode = new TextField(27);
	protected TextField reference = new TextField(20);
	protected TextArea notes = new TextArea(), internalNotes = new TextArea();
	protected CheckBox deliveryAddressEnabled = new CheckBox("Especificar dirección de envío");
	protected TextField recipientName = new TextField(40), tradeName = new TextField(40), street = new TextField(40),
			street2 = new TextField(40), postalCode = new TextField(8, true), city = new TextField(40),
			province = new TextField(40), country = new TextField(40), phone = new TextField(15),
			email = new TextField(40, 120), contact = new TextField(40);
	protected LookupField advanceYear = new LookupField(4);
	protected TextField advanceSeries = new TextField(2);
	protected LookupField advanceNumber = new LookupField(6);
	protected DateField advanceDate = new DateField();
	/** Whether every line is served, as the lines give it back. */
	protected ValueHolder served = new ValueHolder();
	/** The VAT rates of the order's series, one per VAT type (1 to 5); empty, the general ones apply. */
	protected ValueHolder[] tierPrices = { new ValueHolder(), new ValueHolder(), new ValueHolder(), new ValueHolder(), new ValueHolder() };
	/** What the line forms read of the header: the party's code, its VAT flag, the dates of the canons. */
	protected LookupField supplierField, customerCode;
	protected ValueHolder includeVat = confirmed;
	protected DateField fromDate = orderDate, toDate = orderDate;

	/** The key of the order shown, with what a subclass adds to it (FORMATO). */
	DataRow keyRow;
	private PopupMenu menu;
	private TextField[] shippingFields;

	final OrderContext context;

	protected OrderFormBase(OrderContext context) {
		super(context, context.headerTable, "Pedidos");
		this.context = context;
		department = supplierField = customerCode = new LookupField(context.settings.getLevelLimit());
		shippingFields = new TextField[] { recipientName, tradeName, street, street2, postalCode, city, province,
				country, phone, email, contact };
		setSearchEnabled(true);
		setMenuEnabled(true);
		// The header is written through the order header procedure, as BudgetForm's through FRM_PRESUPUESTOS.
		setProcedure("FRM_PEDIDOS");
	}

	/** Binds the columns, links and listeners through the hooks, then lays the form out. */
	public void setUp() {
		bindFields(getRow());
		keyRow = buildKeyRow();
		setNumberedKey("ANYO,SERIE,NUMERO");
		initLinks();
		initSpecific();
		initListeners();
		JPanel north = new JPanel(new BorderLayout());
		north.add(createHeaderPanel(), BorderLayout.WEST);
		getContentPanel().add(north, BorderLayout.NORTH);
		getContentPanel().add(createDetailPanel(), BorderLayout.CENTER);
	}

	/** Hook: binds the header's columns. */
	protected void bindFields(DataRow row) {
		row.bind("ANYO", year);
		row.bind("SERIE", series);
		row.bind("NUMERO", number);
		row.bind("FPEDIDO", orderDate);
		row.bind(context.partyColumn, department);
		row.bind("SERVIDO", served);
		row.bind("REFERENCIA", reference);
		row.bind("PROYECTO", project);
		row.bind("FSERVICIO", serviceDate);
		row.bind("FORMAPAGO", paymentMethod);
		row.bind("DTOCOM", lineDiscount);
		row.bind("DTOESP", orderDiscount);
		row.bind("DTOPPAG", paymentDiscount);
		row.bind("CAMBIO", exchangeRate);
		row.bind("TPORTES", transport);
		row.bind("PRESANYO", advanceYear);
		row.bind("PRESSERIE", advanceSeries);
		row.bind("PRESNUMERO", advanceNumber);
		row.bind("TOTPEDIDO", totalOrdered);
		row.bind("TOTPENDIENTE", totalPending);
		row.bind("TOTSERVIDO", totalServed);
		row.bind("TOTANULADO", totalCancelled);
		row.bind("ENOMBREF", recipientName);
		row.bind("ENOMBREC", tradeName);
		row.bind("EDOMICILIO", street);
		row.bind("EDOMICILIO2", street2);
		row.bind("ECPOSTAL", postalCode);
		row.bind("EPOBLACION", city);
		row.bind("EPROVINCIA", province);
		row.bind("EPAIS", country);
		// A purchase order's shipping address has no phone or e-mail.
		if (context.direction.equals("VENTAS")) {
			row.bind("ETELEFONO", phone);
			row.bind("EEMAIL", email);
		}
		row.bind("ECONTACTO", contact);
		row.bind("OBSERV", notes);
		row.bind("OBSINT", internalNotes);
	}

	/** Hook: the key of the order. */
	protected DataRow buildKeyRow() {
		DataRow row = new DataRow();
		row.bind("ANYO", year);
		row.bind("SERIE", series);
		row.bind("NUMERO", number);
		return row;
	}

	/** Hook: defaults, required fields and the lookups every order has. */
	protected void initLinks() {
		setDefault(year, context.settings.getYear());
		setRequired(series, "Serie");
		setDefault(orderDate, XDate.CURRENT);
		setRequired(department, context.partyLabel);
		setRequired(orderDate, "Fecha");
		setDefault(lineDiscount, Amounts.ZERO);
		setDefault(orderDiscount, Amounts.ZERO);
		setDefault(paymentDiscount, Amounts.ZERO);
		// A new order has nothing ordered, served, cancelled or pending until its lines give it totals.
		for (DecimalField total : new DecimalField[] { totalOrdered, totalServed, totalCancelled, totalPending })
			setDefault(total, Amounts.ZERO);
		addLookup(transport, transportName, "TPORTES", "Tipo de portes");
		addLookup(project, projectCode, "PROYECTOS", "Proyecto");
		addLookup(currencyField, currencyName, "MONEDAS", "Moneda");
		setFieldEnabled(totalOrdered, false);
		setFieldEnabled(totalServed, false);
		setFieldEnabled(totalCancelled, false);
		setFieldEnabled(totalPending, false);
		setFieldEnabled(advanceYear, false);
		setFieldEnabled(advanceSeries, false);
		setFieldEnabled(advanceNumber, false);
		setFieldEnabled(advanceDate, false);
	}

	/** Hook: the links of the party of the order. */
	protected void initSpecific() {
	}

	/** Hook: the reactions to changes. */
	protected void initListeners() {
		deliveryAddressEnabled.addItemListener(e -> updateShippingEnabled());
		onRecordChanged(() -> deliveryAddressEnabled.setSelected(recipientName.getObject() != null));
		updateShippingEnabled();
		// The exchange rate is the currency's in CAMBIOS on the order's date; no currency, or the company's own, code 1, has rate 1.
		Callback rate = () -> {
			Object code = currencyField.getObject(), date = orderDate.getObject();
			if (code != null && date == null) return;
			Object value = Amounts.ONE, since = null;
			if (code != null && !Integer.valueOf(1).equals(code)) {
				try (PreparedStatement ps = getConnection().prepareStatement("SELECT CAMBIO,FECHA FROM CAMBIOS WHERE MONEDA=? AND FECHA<=? ORDER BY FECHA DESC")) {
					ps.setObject(1, code);
					ps.setObject(2, date);
					try (java.sql.ResultSet rs = ps.executeQuery()) {
						value = rs.next() ? rs.getBigDecimal(1) : null;
						since = value == null ? null : rs.getObject(2);
					}
				} catch (SQLException e) {
					throw sneaky(e);
				}
			}
			exchangeRate.setObject(value);
			exchangeDate.setObject(since);
		};
		onChange(currencyField, rate);
		onChange(orderDate, rate);
		// The party typed brings its currency (its lookup): the currency's name and rate follow.
		onChange(department, () -> {
			for (Lookup l : lookups) if (l.code == currencyField) l.refresh();
			rate.run();
		});
		addValidator(() -> {
			if (exchangeRate.getObject() == null) rate.run();
			if (exchangeRate.getObject() == null && currencyField.getObject() != null) throw new ValidationException("Cambio");
		});
	}

	/** Hook: the shipping address takes typing only while its box is ticked. */
	protected void updateShippingEnabled() {
		boolean enabled = deliveryAddressEnabled.isSelected();
		for (TextField field : shippingFields) {
			setFieldEnabled(field, enabled);
			if (!enabled) field.setObject((Object) null);
		}
	}

	/** The key, customer and totals of the order, above its tabs. */
	protected JComponent createHeaderPanel() {
		FormPanel panel = new FormPanel();
		panel.setBorder(new PanelBorder());
		panel.addRow("Pedido:", year, series, number, " Fecha:", orderDate);
		panel.addRow(context.partyLabel.substring(0, 1).toUpperCase() + context.partyLabel.substring(1) + ":", department,
				departmentName, " Total:", totalOrdered);
		if (context.direction.equals("VENTAS")) panel.append(" Riesgo disp.:", riskAvailable);
		return panel;
	}

	/** Hook: the tabs under the header. */
	protected JComponent createDetailPanel() {
		TabbedPane tabs = new TabbedPane();
		tabs.addTab("Observaciones", notes);
		return tabs;
	}

	/** The documents attached to the order (DOCVENPEDIDOS, DOCCOMPEDIDOS), by its key: the window's Documentos tab. */
	protected JComponent createDocumentsPanel() {
		return new LinesController(context, this).createPanel();
	}

	// ---- helpers of the order forms

	protected void setDefaultState(CheckBox box, boolean state) {
		box.setSelected(state);
	}

	/** Shows in the name field the NOMBRE of the code's row of the table. */
	protected void linkReference(ValueSource code, ValueSource name, String table) {
		DataRow row = new DataRow();
		row.bind("CODIGO", code);
		row.bind("NOMBRE", name);
		addLink("CODIGO", row, table);
	}

	/** The form's menu, built once with addMenuItems. */
	protected PopupMenu getMenu() {
		if (menu == null) {
			menu = new PopupMenu(getContext(), getTitle() + " - Menú");
			addMenuItems(menu);
		}
		return menu;
	}

	/** Hook: the items of the form's menu. */
	protected void addMenuItems(PopupMenu menu) {
	}

	/** Hook: enables the menu's items before it is shown. */
	public void updateMenu() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
	}

	/** Hook: runs the item chosen in the menu. */
	public void onMenuAction(Object itemLabel) throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
	}

	@Override
	public void showMenu() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		PopupMenu menu = getMenu();
		updateMenu();
		Object item = menu.choose();
		if (item != null) onMenuAction(item);
	}

	/**
	 * Deletes the lines of the order in the state named ("servidas") through the order header
	 * procedure (FRM_PEDIDOS 'BORRAR_SERVIDO'), which deletes the order too when no line is left.
	 */
	protected void deleteLines(String state) throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		if (isNewRecord() || isEmptyRecord())
			return;
		callOrderProcedure("BORRAR_SERVIDO");
		// An order left without lines was deleted too: the form goes on with a new record.
		if (!load(getKey()))
			clear();
	}

	/** Runs a command of FRM_PEDIDOS on the order shown: (command, table, year, series, number, extra...). */
	void callOrderProcedure(String command, Object... extra) {
		Object[] args = { command, getTableName(), year.getObject(), series.getObject(), number.getObject() };
		runTask(() -> {
			try (PreparedStatement ps = getConnection().prepareStatement("CALL FRM_PEDIDOS (?,?,?,?,?" + ",?".repeat(extra.length) + ")")) {
				for (int i = 0; i < args.length + extra.length; i++)
					ps.setObject(i + 1, i < args.length ? args[i] : extra[i - args.length]);
				ps.execute();
			} catch (SQLException e) {
				throw sneaky(e);
			}
		});
	}
}
