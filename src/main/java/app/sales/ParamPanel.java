package app.sales;

import java.awt.BorderLayout;

/**
 * The accounting settings (the one PARCONT record): the movement level, the group accounts of
 * customers, suppliers, creditors and banks, the journal documents and the lock date; the periods
 * of the year are on the second tab (ReportTab).
 */
class ParamPanel extends RecordDialog {

    final AccountingParametersForm owner;
    private final LookupField levelField = new LookupField(2);
    private final TextField customersField = new TextField(10), suppliersField = new TextField(10),
	    creditorsField = new TextField(10), banksField = new TextField(10);
    private final CheckBox documentsCheck = new CheckBox("Documentos en los asientos");
    private final DateField lockDateField = new DateField();

    ParamPanel(AccountingParametersForm owner) {
	super(owner, "PARCONT", "Parámetros contables");
	this.owner = owner;
	DataRow row = getRow();
	row.addColumn("CODIGO");
	row.bind("NIVMOV", levelField);
	row.bind("GCLIENTES", customersField);
	row.bind("GPROVEEDORES", suppliersField);
	row.bind("GACREEDORES", creditorsField);
	row.bind("GBANCOS", banksField);
	row.bind("DOCASIENTOS", documentsCheck);
	row.bind("FECHABLOQ", lockDateField);
	setKeyColumns("CODIGO");
	setSingleRecord(true);
	setAutoLoad(true);
	setRequired(levelField, "Nivel de movimiento");
    }

    /** Builds the window: this tab and the periods tab, which must exist by now. */
    final void init() {
	FormPanel panel = new FormPanel();
	panel.setBorder(new PanelBorder());
	panel.addRow("Nivel de movimiento:", levelField);
	panel.addGap(4);
	panel.addRow("Grupo de clientes:", customersField);
	panel.addRow("Grupo de proveedores:", suppliersField);
	panel.addRow("Grupo de acreedores:", creditorsField);
	panel.addRow("Grupo de bancos:", banksField);
	panel.addGap(4);
	panel.addRow("", documentsCheck);
	panel.addRow("Fecha de bloqueo:", lockDateField);
	TabbedPane tabs = new TabbedPane();
	tabs.addTab("General", panel);
	tabs.addTab("Periodos", owner.accountingPanel);
	getContentPanel().add(tabs, BorderLayout.CENTER);
    }
}
