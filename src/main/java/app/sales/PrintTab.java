package app.sales;

/**
 * Read-only contracts (CONTRATOS) of the customer shown in linesTab, on the sales tab.
 */
class PrintTab extends FormBase {

	final ContractWindow contract;

	PrintTab(ContractWindow parent) {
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
		table.addColumn("FECHABAJ", "Baja", "CLIENTE,FECHABAJ");
	}
}
