package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Function;

import javax.swing.JButton;

import lib.util.ValueHolder;
import lib.util.XDate;

/**
 * The choice of the pending collections (COBROS in situation 0) of a process, such as a remittance:
 * a customer and the kinds of payment method checked limit the list (getFilterCondition); the
 * total and the first due date of the collections selected are shown. Aceptar hands the selection
 * to the subclass (reloadClients); Menú offers the actions on them (addCustomButtons, handleAction).
 */
class CobrosForm extends DialogWindow {

    /** The kinds of payment method (FORMASPAGO.TIPO 1 to 5), whose flags FPAGT1..FPAGT5 filter the list. */
    private static final String[] PAYMENT_TYPES = { "Giro", "Recibo", "Reposición", "Pagaré", "Contado" };
    private static final String DETAIL = "Consultar cobro";

    final ImportWindow owner;
    final AccountingParams context;
    final LookupField clienteEditor;
    final TextField clienteNombre = new TextField(40);
    final ValueHolder monedaEditor = new ValueHolder();
    private final CheckBox[] paymentTypes = new CheckBox[PAYMENT_TYPES.length];
    final CobrosTable tabla;
    final DecimalField total = new DecimalField(12, 2);
    /** The earliest due date of the collections selected. */
    XDate primerVencimiento;

    CobrosForm(ImportWindow owner, AccountingParams context, String title) {
	super(owner.getContext(), title);
	this.owner = owner;
	this.context = context;
	setReusable(true);
	setAutoClose(false);
	clienteEditor = new LookupField(context.getLevelLimit());
	DataRow customer = new DataRow();
	customer.bind("CODIGO", clienteEditor);
	customer.bind("MONEDA", monedaEditor);
	addLookup("CODIGO", customer, "CLIENTES", "Cliente");
	DataRow name = new DataRow();
	name.bind("TIPO", new lib.util.ConstantValue("C"));
	name.bind("CODIGO", clienteEditor);
	name.bind("NOMBREF", clienteNombre);
	addLookup("TIPO,CODIGO", name, "CONTACTOS");
	tabla = new CobrosTable(12, getConnection(), "COBROS", "SITUACION,FECHAVEN,CLIENTE,CODIGO", 0, true);
	tabla.addColumn("FECHAVEN", "Vencimiento");
	tabla.addColumn("CLIENTE", "", context.getLevelLimit());
	tabla.addJoin("CLIENTE", "CODIGO", "CLIENTES");
	tabla.addJoin("CLIENTES.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS X");
	tabla.addColumn("X.NOMBREF", "Cliente", 25);
	tabla.addColumn("DOCUMENTO", "Documento", 12);
	tabla.addJoin("FORMAPAGO", "CODIGO", "FORMASPAGO F");
	tabla.addColumn("F.NOMBRE", "Forma de pago", 15);
	tabla.addHiddenColumn("CAMBIO");
	tabla.addHiddenColumn("IMPORTE");
	tabla.addComputedColumn("Importe", 10, 2, (Function<DataRow, Object>) CobrosForm::amount);
	tabla.onRowSelected(this::selectionChanged);
	total.setEnabled(false);
	FormPanel filter = new FormPanel();
	filter.setBorder(new PanelBorder());
	filter.addRow("Cliente:", clienteEditor, clienteNombre);
	filter.addRow("Formas de pago:");
	for (int i = 0; i < paymentTypes.length; i++) {
	    int type = i + 1;
	    paymentTypes[i] = new CheckBox(PAYMENT_TYPES[i]);
	    paymentTypes[i].addActionListener(e -> {
		setFormaPagoFlag(type, paymentTypes[type - 1].isSelected());
		reload();
	    });
	    filter.append(paymentTypes[i]);
	}
	filter.addRow("Total:", total);
	onChange(clienteEditor, this::reload);
	JButton menu = new JButton("Menú", Icons.MENU);
	menu.addActionListener(e -> runSafe(this::showMenu));
	getToolBar().add(menu);
	contentPanel.add(filter, BorderLayout.NORTH);
	contentPanel.add(tabla, BorderLayout.CENTER);
	getContentPane().add(contentPanel, BorderLayout.CENTER);
    }

    /** A collection in the accounting currency, rounded to cents. */
    static BigDecimal amount(DataRow row) {
	return row.getDecimal("IMPORTE").multiply(row.getDecimal("CAMBIO")).setScale(2, RoundingMode.HALF_UP);
    }

    /** The kinds of payment method flagged (initPaymentForms) are checked; the list is read. */
    @Override
    public void onShow() {
	runSafe(() -> {
	    initPaymentForms();
	    for (int i = 0; i < paymentTypes.length; i++) paymentTypes[i].setSelected(getParams().getBoolean("FPAGT" + (i + 1)));
	    reload();
	});
    }

    /** Hook: the kinds of payment method checked when the form opens; none by default. */
    public void initPaymentForms() {
	for (int i = 1; i <= paymentTypes.length; i++) setFormaPagoFlag(i, false);
    }

    /** Hook: the flag of a kind of payment method (FORMASPAGO.TIPO) is set in the parameters. */
    protected void setFormaPagoFlag(int formaPago, boolean valor) {
	getParams().set("FPAGT" + formaPago, valor);
    }

    /**
     * Hook: the condition of the collections listed: the pending ones, of the kinds of payment method
     * checked (all when none is).
     */
    protected String getFilterCondition() {
	StringBuilder types = new StringBuilder();
	for (int i = 1; i <= paymentTypes.length; i++)
	    if (getParams().getBoolean("FPAGT" + i)) types.append(types.length() == 0 ? "" : " OR ").append("F.TIPO=").append(i);
	return "SITUACION='0'" + (types.length() == 0 ? "" : " AND (" + types + ")");
    }

    /** Lists the collections of the condition and of the customer chosen. */
    void reload() {
	DataRow customer = new DataRow();
	if (clienteEditor.getObject() != null) customer.set("CLIENTE", clienteEditor.getObject());
	tabla.setFilter(customer);
	tabla.setFilter(getFilterCondition());
	tabla.reload();
	selectionChanged();
    }

    /** The total and the first due date of the collections selected. */
    private void selectionChanged() {
	BigDecimal sum = Amounts.ZERO;
	XDate first = null;
	for (DataRow row : tabla.getSelectedRows()) {
	    sum = sum.add(amount(row));
	    XDate due = XDate.get(row.getValue("FECHAVEN"));
	    if (due != null && (first == null || due.compareTo(first) < 0)) first = due;
	}
	total.setObject(sum);
	primerVencimiento = first;
    }

    /** Aceptar hands the collections selected to the subclass. */
    @Override
    public void save() throws SQLException {
	if (!tabla.hasSelection()) throw new SQLException("No se ha seleccionado ningún cobro.");
	reloadClients();
    }

    /** Hook: the collections selected are accepted. */
    public void reloadClients() {
    }

    /** Hook: the actions of the menu. */
    protected void addCustomButtons(PopupMenu menu) {
	menu.addItem(DETAIL);
    }

    /** Hook: runs the action chosen on the collection of the cursor. */
    protected void handleAction(String accion, DataRow cobro) throws ValidationException, EOFException,
	    FileNotFoundException, InterruptedIOException, SocketException {
	if (DETAIL.equals(accion) && cobro != null) {
	    DataRow key = new DataRow("CODIGO");
	    key.set("CODIGO", cobro.getValue("CODIGO"));
	    getContext().openForm("COBROS", key);
	}
    }

    private void showMenu() throws Exception {
	PopupMenu menu = new PopupMenu(this, getTitle() + " - Menú");
	addCustomButtons(menu);
	Object action = menu.choose();
	if (action != null) handleAction(action.toString(), tabla.getCurrentRow());
    }

    /** Runs a piece of work of the form; an error is reported. */
    private void runSafe(lib.util.Callback work) {
	try {
	    runTask(work);
	} catch (RuntimeException e) {
	    handleError(e.getCause() != null ? e.getCause() : e);
	}
    }
}
