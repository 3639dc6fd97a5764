package app.sales;

/**
 * Read-only pending collections (COBROS with SITUACION '0') of the customer shown in linesTab.
 */
class FollowUpTab extends FormBase {

	final ContractWindow contract;

	FollowUpTab(ContractWindow parent) {
		super(parent, "COBROS", "Cobros pendientes");
		contract = parent;

		setDeleteEnabled(false);
		setInsertEnabled(false);
		setEditable(false);

		DataRow data = getRow();
		data.addColumn("CLIENTE");
		data.addColumn("CODIGO");
		setKeyColumns("CLIENTE,CODIGO");
		setMaster(contract.linesTab, "CODIGO");

		CobrosTable table = createTable(6);
		table.setFilter("SITUACION='0'");
		table.addColumn("FECHAVEN", "Vencimiento", "CLIENTE,FECHAVEN");
		table.addColumn("DOCUMENTO", "Documento", 15);
		table.addDecimalColumn("IMPORTE", "Importe", 9, 2);
	}
}
