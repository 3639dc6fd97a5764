/*
 * Maintenance form for receipts in RECIBOS, keyed by CODIGO and indexed by document. Fields are
 * bound to their columns, and then a chain of lookups fills the display data. The client code,
 * with the fixed type "C", reads the client's bank account code and currency from CLIENTES. These
 * two values are not shown; they in turn look up the bank details in CLICUBAN and the currency
 * symbol in MONEDAS. The contact name comes from CONTACTOS. The invoice year, series and number
 * are shown but cannot be edited.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ConstantValue;
import lib.util.ValueHolder;

/** Mantenimiento de recibos.
*/
class ReceiptForm extends BaseForm {

	private TextField document = new TextField(20);

	private TextField client;
	private TextField contactName;
	private TextField bank;
	private TextField bankBranch;
	private TextField controlDigits;
	private TextField account;
	private TextField issueDate;
	private TextField dueDate;
	private TextField amount;
	private TextField currencySymbol;
	private TextField clauses;
	private TextField year;
	private TextField series;
	private TextField number;

	final ReceiptOwner parent;

	ReceiptForm(ReceiptOwner parent) {
		super(parent, "RECIBOS", "Recibos");
		this.parent = parent;

		// All fields are created before defineColumns and buildLayout run, because both of them
		// use the fields.
		client = new LookupField(this.parent.context.getLevelLimit());
		contactName = new TextField(40);
		bank = new TextField(4);
		bankBranch = new TextField(4);
		controlDigits = new TextField(2);
		account = new TextField(10);
		issueDate = new DateField();
		dueDate = new DateField();
		amount = new DecimalField(9, 2, false);
		currencySymbol = new TextField(3);
		clauses = new TextField(40);
		year = new LookupField(4);
		series = new TextField(2);
		number = new LookupField(6);

		defineColumns();
		buildLayout();
	}

	/** Definición de los campos y búsquedas.
	*/
	private void defineColumns() {
		DataRow r = getRow();
		r.addColumn("CODIGO");
		r.bind("DOCUMENTO", document);
		r.bind("CLIENTE", client);
		r.bind("FECHADOC", issueDate);
		r.bind("FECHAVEN", dueDate);
		r.bind("IMPORTE", amount);
		r.bind("CLAUSULAS", clauses);
		r.bind("ANYO", year);
		r.bind("SERIE", series);
		r.bind("NUMERO", number);
		setKeyColumns("CODIGO");

		addIndex("DOCUMENTO");

		// Datos del cliente
		ConstantValue tipo = new ConstantValue("C");
		// Hidden holders that link lookups: the CLIENTES lookup fills them, and they act as keys
		// for the account and currency lookups below.
		ValueHolder cuenta = new ValueHolder();
		ValueHolder moneda = new ValueHolder();
		DataRow r1 = new DataRow();
		r1.bind("CODIGO", client);
		r1.bind("TIPO", tipo);
		r1.bind("CUEBAN", cuenta);
		r1.bind("MONEDA", moneda);
		addLookup("CODIGO", r1, "CLIENTES", "Cliente");

		// Datos de los contactos
		DataRow r2 = new DataRow();
		r2.bind("TIPO", tipo);
		r2.bind("CODIGO", client);
		r2.bind("NOMBREF", contactName);
		addLookup("TIPO,CODIGO", r2, "CONTACTOS", "Cliente");

		addLookup("CODIGO", r2, "CLIENTES", "CLIENTE");

		// Datos de la cuenta bancaria
		DataRow r3 = new DataRow();
		r3.bind("CLIENTE", client);
		r3.bind("CODIGO", cuenta);
		r3.bind("ENTIDAD", bank);
		r3.bind("SUCURSAL", bankBranch);
		r3.bind("DCONTROL", controlDigits);
		r3.bind("CUENTA", account);
		// The bank account is found by the client code together with the account code taken from
		// CLIENTES.
		addLookup("CLIENTE,CODIGO", r3, "CLICUBAN");

		// Datos de la moneda (divisa)
		DataRow r4 = new DataRow();
		r4.bind("CODIGO", moneda);
		r4.bind("SIMBOLO", currencySymbol);
		// The currency symbol is shown next to the amount and depends only on the client's
		// currency.
		addLookup("CODIGO", r4, "MONEDAS");

		setLabel(document, "Documento");
		setLabel(client, "Cliente");
		setLabel(issueDate, "Fecha de Documento");
		setLabel(dueDate, "Fecha de Vencimiento");
		setLabel(amount, "Importe");
		// The invoice reference is shown but disabled here.
		setFieldEnabled(year, false);
		setFieldEnabled(series, false);
		setFieldEnabled(number, false);
	}

	private void buildLayout() {
		FormPanel top = new FormPanel();
		top.setBorder(new PanelBorder());
		top.addRow("Documento:", document);
		top.addRow("Cliente:", client, contactName);
		top.addRow("Banco:", bank, bankBranch);
		top.addRow(controlDigits);
		top.addRow(account);
		top.addRow("Cláusulas:", clauses);

		FormPanel dates = new FormPanel();
		dates.setBorder(new PanelBorder());
		dates.addRow("Fecha de documento:", issueDate);
		dates.addRow("''   Vencimiento:", dueDate);

		FormPanel amounts = new FormPanel();
		amounts.setBorder(new PanelBorder());
		amounts.addRow("Importe:", amount, currencySymbol);
		amounts.addRow(Icons.SPACER);
		amounts.addRow("Factura:", year, series);
		amounts.addRow(number);

		parent.registerLastFields(new JComponent[]{amount});
		JPanel panel = new JPanel(new BorderLayout());
		// Documents and client data go across the top, dates on the left, and amounts with the
		// invoice reference fill the centre.
		panel.add(top, "North");
		panel.add(dates, "West");
		panel.add(amounts, "Center");
		getContentPanel().add(panel);
	}
}
