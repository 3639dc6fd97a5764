package app.sales;

/**
 * Read-only contracts (CONTRATOS) of the customer shown in linesTab.
 */
class ContractTab extends FormBase {

	final ContractWindow contract;

	ContractTab(ContractWindow parent) {
		super(parent, "CONTRATOS", "Contratos");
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
		table.addColumn("CODIGO", "Código", 6, "CLIENTE,CODIGO");
		table.addColumn("FECHA", "Fecha", "CLIENTE,FECHA DESC");
	}
}
