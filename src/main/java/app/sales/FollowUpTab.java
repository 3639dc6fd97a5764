package app.sales;

/**
 * Read-only pending collections (COBROS with SITUACION '0') of the customer shown in linesTab.
 */
class FollowUpTab extends CustomerListTab {

	FollowUpTab(ContractWindow parent) {
		super(parent, "COBROS", "Cobros pendientes", "CLIENTE,CODIGO");

		CobrosTable table = getTable();
		table.setFilter("SITUACION='0'");
		table.addColumn("FECHAVEN", "Vencimiento", "CLIENTE,FECHAVEN");
		table.addColumn("DOCUMENTO", "Documento", 15);
		table.addDecimalColumn("IMPORTE", "Importe", 9, 2);
	}
}
