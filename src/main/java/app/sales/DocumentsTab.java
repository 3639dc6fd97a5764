package app.sales;

/**
 * Read-only sales orders (VENPEDIDOS) of the customer shown in linesTab.
 */
class DocumentsTab extends CustomerListTab {

	DocumentsTab(ContractWindow parent) {
		super(parent, "VENPEDIDOS", "Pedidos", "CLIENTE,ANYO,SERIE,NUMERO");

		CobrosTable table = getTable();
		table.addColumn("ANYO", "Año", 4, "CLIENTE,ANYO DESC,SERIE,NUMERO DESC");
		table.addColumn("SERIE", "S", 2);
		table.addColumn("NUMERO", "Nº", 6);
		table.addColumn("FECHA", "Fecha", "CLIENTE,FECHA DESC");
		table.addColumn("REFERENCIA", "Referencia", 20);
	}
}
