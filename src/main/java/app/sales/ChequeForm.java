package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;

import lib.util.ValueHolder;

/**
 * The cheque or promissory note (TALONARIO) of the cheques window: bank, series and number, whom
 * it is for, due date, amount and whether the bank has charged it. The payments and receipts it
 * settles are listed below, in the detail forms that take it as their master.
 */
class ChequeForm extends BaseForm {

    final ChequeRegister owner;
    private final ComboBox type = new ComboBox();
    private final TextField bank;
    private final TextField bankName = new TextField(30);
    private final TextField series = new TextField(4);
    private final TextField number = new LookupField(8);
    private final ComboBox contactType = new ComboBox();
    private final TextField contactCode;
    private final TextField dueDate = new DateField();
    private final DecimalField amount = new DecimalField(9, 2);
    private final CheckBox charged = new CheckBox("Cargado en el banco");

    ChequeForm(ChequeRegister owner) {
	super(owner, "TALONARIO", "Cheques y pagarés");
	this.owner = owner;
	bank = new LookupField(owner.company.getLevelLimit());
	contactCode = new LookupField(owner.company.getLevelLimit());
	type.addOption("Cheque", "C");
	type.addOption("Pagaré", "P");
	contactType.addOption("Proveedor", "P");
	contactType.addOption("Acreedor", "A");
	contactType.addOption("Cliente", "C");
	DataRow row = getRow();
	row.bind("TIPO", type);
	row.bind("BANCO", bank);
	row.bind("SERIE", series);
	row.bind("NUMERO", number);
	row.bind("CONTIP", contactType);
	row.bind("CONCOD", contactCode);
	row.bind("FECHAVEN", dueDate);
	row.bind("IMPORTE", amount);
	row.bind("FCARGO", charged);
	setKeyColumns("TIPO,BANCO,SERIE,NUMERO");
	addIndex("FECHAVEN,TIPO,BANCO,SERIE,NUMERO");
	// The bank's name is that of its contact (BANCOS has none): the bank gives the contact's type.
	ValueHolder bankType = new ValueHolder();
	DataRow bankRow = new DataRow(bank), contactRow = new DataRow();
	bankRow.bind("TIPO", bankType);
	contactRow.bind("TIPO", bankType);
	contactRow.bind("CODIGO", bank);
	contactRow.bind("NOMBREF", bankName);
	addLookup("CODIGO", bankRow, "BANCOS", "Banco");
	addLookup("TIPO,CODIGO", contactRow, "CONTACTOS", "Banco");
	setRequired(bank, "Banco");
	setRequired(number, "Número");
	setRequired(dueDate, "Vencimiento");
	setRequired(amount, "Importe");
	setDefault(charged, Boolean.FALSE);
    }

    /** The cheque's fields above the payments and receipts it settles. */
    void buildPanel() {
	FormPanel panel = new FormPanel();
	panel.setBorder(new PanelBorder());
	panel.addRow("Tipo:", type);
	panel.addRow("Banco:", bank, bankName);
	panel.addRow("Serie:", series, "  Número:");
	panel.append(number);
	panel.addRow("Sujeto pasivo:", contactType, contactCode);
	panel.addRow("Vencimiento:", dueDate, "  Importe:");
	panel.append(amount);
	panel.addRow("", charged);
	TabbedPane tabs = new TabbedPane();
	tabs.addTab("Pagos", owner.paymentsDetail.getTable());
	tabs.addTab("Cobros", owner.receiptsDetail.getTable());
	getContentPanel().add(panel, BorderLayout.NORTH);
	getContentPanel().add(tabs, BorderLayout.CENTER);
	owner.registerFields(new JComponent[] {type, bank, series, number, contactType, contactCode, dueDate, amount, charged});
    }
}
