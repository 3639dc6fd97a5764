package app.sales;

/**
 * Read-only sales invoices (VENFACTURAS) of the customer shown in linesTab.
 */
class NoticesListTab extends CustomerListTab {

	NoticesListTab(ContractWindow parent) {
		super(parent, "VENFACTURAS", "Facturas", "CLIENTE,ANYO,SERIE,NUMERO");

		CobrosTable table = getTable();
		table.addColumn("ANYO", "Año", 4, "CLIENTE,ANYO DESC,SERIE,NUMERO DESC");
		table.addColumn("SERIE", "S", 2);
		table.addColumn("NUMERO", "Nº", 6);
		table.addColumn("FECHA", "Fecha", "CLIENTE,FECHA DESC");
	}
}
