package app.sales;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

import lib.util.ValueHolder;
import lib.util.XDate;

/**
 * The job record (TRABAJOS) of the jobs window, keyed by year, department and number, stored by
 * FRM_TRABAJOS (a new job takes the next number of its year and department). Its material and
 * labour lines (JobMaterialsWindow, JobLaborWindow) take it as their master.
 */
class JobHeaderForm extends BaseForm {
    final TextField orderYear = new LookupField(4);
    final TextField orderSeries = new TextField(2);
    final TextField orderNumber = new LookupField(6);
    private final TextField departmentName = new TextField(30);
    private final DateField date = new DateField();
    private final DateField endDate = new DateField();
    final TextField customer;
    private final TextField customerName = new TextField(40);
    private final TextField reference = new TextField(20);
    private final TextField description = new TextField(60);
    /** The job's situation: pending, in progress, finished (which may be invoiced), invoiced or cancelled. */
    final ComboBox statusField = new ComboBox(false);
    final TextField taxTypeField = new LookupField(1);
    private final DecimalField exchangeRate = new DecimalField(8, 6, false);
    final DecimalField materialsTotal = new DecimalField(10, 2);
    final DecimalField laborTotal = new DecimalField(10, 2);
    /** The fixed price of an hour of the job (PRECIOHORA): the labour lines take it before the category's. */
    final DecimalField costBase = new DecimalField(6, 2, false);
    /** The warehouse that new material lines start on (the first one when empty). */
    final TextField yearField = new LookupField(3);
    /** The customer's tariff, discount and own tariff, for the article search. */
    final ValueHolder warehouseFilter = new ValueHolder(), seriesFilter = new ValueHolder(), stockFilter = new ValueHolder();
    private final ValueHolder customerType = new ValueHolder();
    /** Whether the customer's type charges VAT (CLIENTEST.IVA). */
    final ValueHolder customerVat = new ValueHolder();
    private final Map<String, Object> extraData = new HashMap<>();
    final PreInvoiceDialogs owner;

    JobHeaderForm(PreInvoiceDialogs owner) {
	this.owner = owner;
	super(owner, "TRABAJOS", "Trabajos");
	customer = new LookupField(owner.database.getLevelLimit());
	setProcedure("FRM_TRABAJOS");
	setPrintEnabled(true);
	setMenuEnabled(true);
	for (String[] situation : new String[][] { { "Pendiente", "0" }, { "En curso", "1" }, { "Finalizado", "2" }, { "Facturado", "F" }, { "Anulado", "3" } })
	    statusField.addOption(situation[0], situation[1]);
	DataRow row = getRow();
	row.bind("ANYO", orderYear);
	row.bind("DEPARTAMENTO", orderSeries);
	row.bind("NUMERO", orderNumber);
	row.bind("FECHA", date);
	row.bind("FECHAFIN", endDate);
	row.bind("CLIENTE", customer);
	row.bind("REFERENCIA", reference);
	row.bind("DESCRIP", description);
	row.bind("SITUACION", statusField);
	row.bind("IVAFIJO", taxTypeField);
	row.bind("CAMBIO", exchangeRate);
	row.bind("PRECIOHORA", costBase);
	row.bind("TOTALMAT", materialsTotal);
	row.bind("TOTALMOB", laborTotal);
	row.addColumn("PREFACTURA");
	setKeyColumns("ANYO,DEPARTAMENTO,NUMERO");
	addIndex("ANYO,DEPARTAMENTO,NUMERO");
	addSearchColumn(customer, "Cliente");
	setDefault(orderYear, new XDate().getAnyo());
	setDefault(date, XDate.CURRENT);
	setDefault(statusField, "0");
	// The lines add their amounts to the totals that the job starts with.
	setDefault(materialsTotal, BigDecimal.ZERO);
	setDefault(laborTotal, BigDecimal.ZERO);
	// A job typed here is in the accounting currency, as its lines' prices take it (costDivisor).
	setDefault(exchangeRate, BigDecimal.ONE);
	setRequired(orderSeries, "Departamento");
	setRequired(customer, "Cliente");
	addLookup(orderSeries, departmentName, "DEPARTAMENTOS", "Departamento");
	addLookup(customer, customerName, "CLIENTES", "Cliente");
	DataRow other = new DataRow();
	other.bind("CODIGO", customer);
	other.bind("TIPOG", customerType);
	other.bind("TARIFA", warehouseFilter);
	other.bind("DESCUENTO", seriesFilter);
	other.bind("TARIFACLI", stockFilter);
	addLookup("CODIGO", other, "CLIENTES");
	other = new DataRow();
	other.bind("CODIGO", customerType);
	other.bind("IVA", customerVat);
	addLookup("CODIGO", other, "CLIENTEST");
	for (JComponent c : new JComponent[] { materialsTotal, laborTotal }) setFieldEditable(c, false);
    }

    /** Prints the job (INF_TRABAJOSPRN), which first asks for the format and the copies. */
    @Override
    public void print() {
	getContext().printReport("TRABAJOSPRN", keyRow());
    }

    /** The job's year, department and number. */
    private DataRow keyRow() {
	DataRow params = new DataRow("ANYO", "DEPARTAMENTO", "NUMERO");
	for (String key : getKeyColumns()) params.set(key, getRow().getValue(key));
	return params;
    }

    private PopupMenu menu;
    private static final String INVOICE = "Facturar el trabajo";
    private static final String MAIL = "Enviar el trabajo por e-mail";

    /** The job's menu; its commands work on the job as stored. */
    @Override
    public void showMenu() throws ValidationException, java.io.EOFException, java.io.FileNotFoundException,
	    java.io.InterruptedIOException, java.net.SocketException, java.sql.SQLException {
	if (isNewRecord() || isModified()) return;
	if (menu == null) {
	    menu = new PopupMenu(getContext(), getTitle() + " - Menú");
	    menu.addItem(INVOICE);
	    menu.addItem(MAIL);
	}
	Object choice = menu.choose();
	if (INVOICE.equals(choice)) invoice();
	// The job's print, mailed to its customer (PRO_MAILTRABAJOS).
	else if (MAIL.equals(choice)) getContext().openForm("MailTrabajos", keyRow());
    }

    /** Invoices the job shown (TRABAJOS_FACTURAR), registering its accounting and collections as the VAT settings say. */
    void invoice() throws ValidationException, java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException,
	    java.net.SocketException, java.sql.SQLException {
	try (java.sql.PreparedStatement ps = getConnection().prepareStatement("CALL TRABAJOS_FACTURAR (?,?)")) {
	    ps.setObject(1, lib.util.XArray.valueOf(orderYear.getObject(), orderSeries.getObject(), orderNumber.getObject()));
	    ps.setObject(2, Boolean.TRUE);
	    ps.executeQuery().close();
	}
	load(orderYear.getObject(), orderSeries.getObject(), orderNumber.getObject());
    }

    /** The rate of a VAT type (1 to 5) of the company's VAT settings. */
    BigDecimal taxTypeById(int type) {
	return owner.database.getIvaParams().getIvaType(type).getRate();
    }

    /** What the prices of the lines are divided by: the job's exchange rate, or 1 without one. */
    BigDecimal costDivisor() {
	BigDecimal rate = exchangeRate.getDecimal();
	return rate == null || rate.signum() == 0 ? BigDecimal.ONE : rate;
    }

    /** Values the lines read back with the job (its status, as the last line stored left it). */
    Map<String, Object> getExtraData() {
	return extraData;
    }

    JComponent buildPanel() {
	FormPanel m = new FormPanel();
	m.setBorder(new PanelBorder());
	m.addRow("Año:", orderYear, "  Departamento:", orderSeries, departmentName, 3, "  Número:", orderNumber);
	m.addRow("Fecha:", date, "  Fin:", endDate, "  Situación:", statusField);
	m.addRow("Cliente:", customer, customerName, 3, "  Referencia:", reference);
	m.addRow("Descripción:", description, 7);
	m.addRow("IVA fijo:", taxTypeField, "  Cambio:", exchangeRate, "  Precio hora:", costBase, "  Almacén:", yearField);
	m.addRow("Materiales:", materialsTotal, "  Mano de obra:", laborTotal);
	return m;
    }
}
