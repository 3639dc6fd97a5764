package app.sales;

/**
 * Read-only POS tickets (TICKETS) of the customer shown in linesTab.
 */
class HistoryTab extends CustomerListTab {

	HistoryTab(ContractWindow parent) {
		super(parent, "TICKETS", "Tickets", "CLIENTE,CODIGO");

		CobrosTable table = getTable();
		table.addColumn("CODIGO", "Nº", 8, "CLIENTE,CODIGO DESC");
		table.addColumn("FECHA", "Fecha", "CLIENTE,FECHA DESC");
	}
}
