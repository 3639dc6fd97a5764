package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketException;
import java.sql.Connection;
import java.util.function.Function;

import javax.swing.JButton;

import lib.util.Callback;

/**
 * The choice of the pending payments (PAGOS in situation 0) of a process of the payments (making
 * them, issuing a payment order): a supplier or creditor limits the list, whose total is shown.
 * Aceptar hands the payments listed to the subclass (collectOrderCodes); Menú offers the actions
 * on them (addButtons, handleAction), the detail of the payment chosen first.
 */
class PaymentsPanelBase {

    private static final String DETAIL = "Detalle del pago";

    final ImportWindow window;
    final AccountingParams params;
    final AppContext2 context;
    final DialogWindow dataPanel;
    final CobrosTable queryHelper;
    final ComboBox contactTypeField = new ComboBox(true);
    final TextField conceptCodeField;
    final DecimalField totalField = new DecimalField(12, 2);

    PaymentsPanelBase(ImportWindow window, AccountingParams params, AppContext2 context) {
	this.window = window;
	this.params = params;
	this.context = context;
	conceptCodeField = new LookupField(params.getLevelLimit());
	contactTypeField.addOption("Proveedor", "P");
	contactTypeField.addOption("Acreedor", "A");
	queryHelper = new CobrosTable(12, context == null ? null : context.getConnection(), "PAGOS", "CODIGO", 0, true);
	queryHelper.addColumn("CONTIP", "", 1);
	queryHelper.addColumn("CONCOD", "", params.getLevelLimit());
	queryHelper.addJoin("CONTIP,CONCOD", "TIPO,CODIGO", "CONTACTOS X");
	queryHelper.addColumn("X.NOMBREF", "Sujeto pasivo", 25);
	queryHelper.addColumn("FECHAVEN", "Vencimiento");
	queryHelper.addColumn("DOCUMENTO", "Documento", 12);
	queryHelper.addJoin("CONTIP,CONCOD", "TIPO,CODIGO", "PROVEEDORES P");
	queryHelper.addJoin("CONTIP,CONCOD", "TIPO,CODIGO", "ACREEDORES A");
	queryHelper.addHiddenColumn("CAMBIO");
	queryHelper.addHiddenColumn("IMPORTE");
	queryHelper.addComputedColumn("Importe", 10, 2, (Function<DataRow, Object>) PaymentsPanelBase::amount);
	totalField.setEnabled(false);
	dataPanel = new DialogWindow(context, window.getTitle()) {
	    @Override
	    public void save() {
		collectOrderCodes();
	    }
	};
	dataPanel.setTitle(buildTitle());
	FormPanel filter = new FormPanel();
	filter.setBorder(new PanelBorder());
	filter.addRow("Sujeto pasivo:", contactTypeField, conceptCodeField);
	filter.addRow("Total:", totalField);
	JButton menu = new JButton("Menú", Icons.MENU);
	menu.addActionListener(e -> dataPanel.runTask(this::showMenu));
	dataPanel.getToolBar().add(menu);
	dataPanel.onChange(contactTypeField, this::reload);
	dataPanel.onChange(conceptCodeField, this::reload);
	dataPanel.getContentPane().add(filter, "Center");
	dataPanel.getContentPane().add(queryHelper, "South");
    }

    /** A payment in the accounting currency, rounded to cents. */
    private static BigDecimal amount(DataRow row) {
	return row.getDecimal("IMPORTE").multiply(row.getDecimal("CAMBIO")).setScale(2, RoundingMode.HALF_UP);
    }

    /** Shows the pending payments to choose from (the process's start). */
    void open() {
	reload();
	dataPanel.onOpen();
    }

    /** Hook: the title of the window. */
    protected String buildTitle() {
	return window.getTitle();
    }

    /** Hook: the condition of the payments listed: the pending ones. */
    protected String buildWhereClause() {
	return "SITUACION='0'";
    }

    /** Lists the pending payments of the supplier or creditor chosen, and their total. */
    void reload() {
	DataRow contact = new DataRow();
	if (contactTypeField.getObject() != null) contact.set("CONTIP", contactTypeField.getObject());
	if (conceptCodeField.getObject() != null) contact.set("CONCOD", conceptCodeField.getObject());
	queryHelper.setFilter(contact);
	queryHelper.setFilter(buildWhereClause());
	queryHelper.reload();
	BigDecimal total = Amounts.ZERO;
	for (DataRow row : queryHelper.getRows()) total = total.add(amount(row));
	totalField.setObject(total);
    }

    /** Hook: the payments listed are accepted. */
    protected void collectOrderCodes() {
    }

    /** Hook: the actions of the menu. */
    protected void addButtons(PopupMenu pm) {
	pm.addItem(DETAIL);
    }

    /** Hook: runs the action chosen in the menu on the values of the window. */
    protected void handleAction(String action, DataRow sessionState) throws ValidationException, EOFException,
	    FileNotFoundException, InterruptedIOException, SocketException {
	if (DETAIL.equals(action)) openDetails();
    }

    /** Hook: shows the payment chosen in the payments' window. */
    protected void openDetails() {
	DataRow row = queryHelper.getCurrentRow();
	if (row == null) return;
	DataRow key = new DataRow("CODIGO");
	key.set("CODIGO", row.getValue("CODIGO"));
	context.openForm("PAGOS", key);
    }

    private void showMenu() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
	    SocketException {
	PopupMenu pm = new PopupMenu(dataPanel, buildTitle() + " - Menú");
	addButtons(pm);
	Object action = pm.choose();
	if (action != null) handleAction(action.toString(), dataPanel.getParams());
    }

    /** Runs a piece of database work of the process; an error is reported. */
    void executeWithConnection(Callback work) {
	window.execute(work);
    }

    Connection getConnection() {
	return context.getConnection();
    }
}
