package app.sales;

import javax.swing.JComponent;

import lib.util.ConstantValue;

/**
 * The commissions of a representative for each client (REPCOMISIONES): the "Comisión" tab of the
 * representative's card. A client listed here takes this commission instead of the representative's own.
 */
public class CommissionReport extends FormBase {
    private final TextField client;
    private final TextField clientName = new TextField(40);
    private final DecimalField commission = new DecimalField(4, 2, false);

    public CommissionReport(RepCommissionDialog owner) {
	super(owner, "REPCOMISIONES", "Comisiones");
	int codeLength = owner.params.getGeneralIntValue();
	client = new LookupField(codeLength);
	DataRow row = getRow();
	row.addColumn("REPRESENTANTE");
	row.bind("CLIENTE", client);
	row.bind("COMISION", commission);
	setKeyColumns("REPRESENTANTE,CLIENTE");
	setMaster(owner.representativeForm, "CODIGO");
	DataRow name = new DataRow();
	name.bind("TIPO", new ConstantValue("C"));
	name.bind("CODIGO", client);
	name.bind("NOMBREF", clientName);
	addRequiredLookup("TIPO,CODIGO", name, "CONTACTOS", "Cliente");
	setRequired(commission, "Comisión");
	setDefault(commission, Amounts.ZERO);
	CobrosTable table = createTable(7);
	table.addColumn("CLIENTE", " Cliente ", codeLength, "REPRESENTANTE,CLIENTE");
	table.addJoin("'C',CLIENTE", "TIPO,CODIGO", "CONTACTOS");
	table.addColumn("CONTACTOS.NOMBREF", "Nombre", 30);
	table.addColumn("COMISION", "Comisión", 6);
    }

    /** The grid of the clients above the fields of the one chosen. */
    public JComponent createStandardPanel() {
	FormPanel fields = new FormPanel();
	fields.setBorder(new PanelBorder());
	fields.addRow("Cliente:", client, clientName);
	fields.addRow("Comisión:", commission, "%");
	SplitPane split = new SplitPane(true, getTable(), fields);
	split.setResizeWeight(1.0d);
	return split;
    }
}
