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
		// An order's date is its FPEDIDO, which the orders' window writes; a quote's its FECHA.
		String date = table.equals("VENPEDIDOS") ? "FPEDIDO" : "FECHA";
		list.addColumn(date, "Fecha", "CLIENTE," + date + " DESC");
		list.addColumn("REFERENCIA", "Referencia", 20);
	}
}
