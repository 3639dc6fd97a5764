package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ConstantValue;
import lib.util.ValueHolder;

/** Mantenimiento de recibos.
*/
class ReceiptForm extends BaseForm {

	/**
	 * Created at declaration, unlike the other fields, but like them it must exist before
	 * defineColumns() binds it.
	 */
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

		// The client code width comes from the parent's context level limit, not a fixed size.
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

		// Runs after every field is created, because defineColumns() binds the field objects
		// themselves to columns and lookups.
		defineColumns();
		buildLayout();
	}

	/** Definición de los campos y búsquedas.
	*/
	private void defineColumns() {
		DataRow r = getDataRow();
		r.addColumn("CODIGO");
		r.addColumn("DOCUMENTO", document);
		r.addColumn("CLIENTE", client);
		r.addColumn("FECHADOC", issueDate);
		r.addColumn("FECHAVEN", dueDate);
		r.addColumn("IMPORTE", amount);
		r.addColumn("CLAUSULAS", clauses);
		r.addColumn("ANYO", year);
		r.addColumn("SERIE", series);
		r.addColumn("NUMERO", number);
		setKey("CODIGO");

		setSort("DOCUMENTO");

		// Datos del cliente
		ConstantValue tipo = new ConstantValue("C");
		// Filled by the client lookup from CUEBAN and MONEDA. The bank-account and currency
		// lookups below then read them as keys, so r1 must be defined first.
		ValueHolder cuenta = new ValueHolder();
		ValueHolder moneda = new ValueHolder();
		DataRow r1 = new DataRow();
		r1.addColumn("CODIGO", client);
		// The same constant "C" is used as TIPO in both the client and contact lookups, so
		// contacts are matched on ("C", client code).
		r1.addColumn("TIPO", tipo);
		r1.addColumn("CUEBAN", cuenta);
		r1.addColumn("MONEDA", moneda);
		addLookup("CODIGO", r1, "CLIENTES", "Cliente");

		// Datos de los contactos
		DataRow r2 = new DataRow();
		r2.addColumn("TIPO", tipo);
		r2.addColumn("CODIGO", client);
		r2.addColumn("NOMBREF", contactName);
		addLookup("TIPO,CODIGO", r2, "CONTACTOS", "Cliente");

		addLinkedLookup("CODIGO", r2, "CLIENTES", "CLIENTE");

		// Datos de la cuenta bancaria
		DataRow r3 = new DataRow();
		r3.addColumn("CLIENTE", client);
		r3.addColumn("CODIGO", cuenta);
		r3.addColumn("ENTIDAD", bank);
		r3.addColumn("SUCURSAL", bankBranch);
		r3.addColumn("DCONTROL", controlDigits);
		r3.addColumn("CUENTA", account);
		// Keyed by client plus the account code taken from the client row.
		addLookup("CLIENTE,CODIGO", r3, "CLICUBAN");

		// Datos de la moneda (divisa)
		DataRow r4 = new DataRow();
		r4.addColumn("CODIGO", moneda);
		r4.addColumn("SIMBOLO", currencySymbol);
		addLookup("CODIGO", r4, "MONEDAS");

		setLabel(document, "Documento");
		setLabel(client, "Cliente");
		setLabel(issueDate, "Fecha de Documento");
		setLabel(dueDate, "Fecha de Vencimiento");
		setLabel(amount, "Importe");
		// Invoice year, series and number are shown but not editable here.
		setEditable(year, false);
		setEditable(series, false);
		setEditable(number, false);
	}

	private void buildLayout() {
		FormPanel top = new FormPanel();
		top.setBorder(new PanelBorder());
		top.addField("Documento:", document);
		top.addFieldPair("Cliente:", client, contactName);
		top.addFieldPair("Banco:", bank, bankBranch);
		top.addRow(controlDigits);
		top.addRow(account);
		top.addField("Cláusulas:", clauses);

		FormPanel dates = new FormPanel();
		dates.setBorder(new PanelBorder());
		dates.addField("Fecha de documento:", issueDate);
		dates.addField("''   Vencimiento:", dueDate);

		FormPanel amounts = new FormPanel();
		amounts.setBorder(new PanelBorder());
		amounts.addFieldPair("Importe:", amount, currencySymbol);
		amounts.addRow(Icons.SPACER);
		amounts.addFieldPair("Factura:", year, series);
		amounts.addRow(number);

		parent.installEnterKey(new JComponent[]{amount});
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(top, "North");
		panel.add(dates, "West");
		panel.add(amounts, "Center");
		getContentArea().add(panel);
	}
}
