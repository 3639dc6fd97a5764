package app.sales;

/**
 * Read-only contracts (CONTRATOS) of the customer shown in linesTab, on the sales tab.
 */
class PrintTab extends CustomerListTab {

	PrintTab(ContractWindow parent) {
		super(parent, "CONTRATOS", "Contratos", "CLIENTE,CODIGO");

		CobrosTable table = getTable();
		table.addColumn("CODIGO", "Código", 6, "CLIENTE,CODIGO");
		table.addColumn("FECHA", "Fecha", "CLIENTE,FECHA DESC");
		table.addColumn("FECHABAJ", "Baja", "CLIENTE,FECHABAJ");
	}
}
