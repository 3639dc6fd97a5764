package app.sales;

/**
 * Read-only contracts (CONTRATOS) of the customer shown in linesTab.
 */
class ContractTab extends CustomerListTab {

	ContractTab(ContractWindow parent) {
		super(parent, "CONTRATOS", "Contratos", "CLIENTE,CODIGO");

		CobrosTable table = getTable();
		table.addColumn("CODIGO", "Código", 6, "CLIENTE,CODIGO");
		table.addColumn("FECHA", "Fecha", "CLIENTE,FECHA DESC");
	}
}
