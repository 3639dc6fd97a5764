package app.sales;

/**
 * Read-only collections (COBROS) of the customer shown in linesTab, whatever their state.
 */
class InvoicesTab extends FormBase {

	final ContractWindow contract;

	InvoicesTab(ContractWindow parent) {
		super(parent, "COBROS", "Cobros");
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
		table.addColumn("FECHAVEN", "Vencimiento", "CLIENTE,FECHAVEN DESC");
		table.addColumn("DOCUMENTO", "Documento", 15);
		table.addDecimalColumn("IMPORTE", "Importe", 9, 2);
	}
}
