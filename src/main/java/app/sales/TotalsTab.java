package app.sales;

/**
 * Read-only delivery notes (VENALBARANES) of the customer shown in linesTab, on the consumption tab.
 */
class TotalsTab extends CustomerListTab {

	TotalsTab(ContractWindow parent) {
		super(parent, "VENALBARANES", "Albaranes", "CLIENTE,ANYO,SERIE,NUMERO");

		CobrosTable table = getTable();
		table.addColumn("ANYO", "Año", 4, "CLIENTE,ANYO DESC,SERIE,NUMERO DESC");
		table.addColumn("SERIE", "S", 2);
		table.addColumn("NUMERO", "Nº", 6);
		table.addColumn("FECHA", "Fecha", "CLIENTE,FECHA DESC");
		table.addDecimalColumn("TOTALBARAN", "Total", 9, 2);
	}
}
