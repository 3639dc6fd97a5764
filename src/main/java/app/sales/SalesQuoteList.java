package app.sales;

/**
 * Read-only budgets (PRESUPUESTOS) of the customer shown in linesTab.
 */
class SalesQuoteList extends CustomerListTab {

	SalesQuoteList(ContractWindow parent) {
		super(parent, "PRESUPUESTOS", "Presupuestos", "CLIENTE,ANYO,SERIE,NUMERO");

		CobrosTable table = getTable();
		table.addColumn("ANYO", "Año", 4, "CLIENTE,ANYO DESC,SERIE,NUMERO DESC");
		table.addColumn("SERIE", "S", 2);
		table.addColumn("NUMERO", "Nº", 6);
		table.addColumn("FECHA", "Fecha", "CLIENTE,FECHA DESC");
		table.addColumn("REFERENCIA", "Referencia", 20);
	}
}
