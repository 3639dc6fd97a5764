package app.sales;

/**
 * Read-only collections (COBROS) of the customer shown in linesTab, whatever their state.
 */
class InvoicesTab extends CustomerListTab {

	InvoicesTab(ContractWindow parent) {
		super(parent, "COBROS", "Cobros", "CLIENTE,CODIGO");

		CobrosTable table = getTable();
		table.addColumn("FECHAVEN", "Vencimiento", "CLIENTE,FECHAVEN DESC");
		table.addColumn("DOCUMENTO", "Documento", 15);
		table.addDecimalColumn("IMPORTE", "Importe", 9, 2);
	}
}
