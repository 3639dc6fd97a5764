package app.sales;

/**
 * Read-only sales orders (VENPEDIDOS) of the customer shown in linesTab.
 */
class DocumentsTab extends CustomerListTab {

	DocumentsTab(ContractWindow parent) {
		this(parent, "VENPEDIDOS", "Pedidos");
	}

	/** The documents of the table (keyed by year, series and number) of the customer. */
	DocumentsTab(ContractWindow parent, String table, String title) {
		super(parent, table, title, "CLIENTE,ANYO,SERIE,NUMERO");

		CobrosTable list = getTable();
		list.addColumn("ANYO", "Año", 4, "CLIENTE,ANYO DESC,SERIE,NUMERO DESC");
		list.addColumn("SERIE", "S", 2);
		list.addColumn("NUMERO", "Nº", 6);
		list.addColumn("FECHA", "Fecha", "CLIENTE,FECHA DESC");
		list.addColumn("REFERENCIA", "Referencia", 20);
	}
}
