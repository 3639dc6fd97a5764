package app.sales;

/**
 * Read-only budgets (PRESUPUESTOS) of the customer shown in linesTab.
 */
class SalesQuoteList extends FormBase {

	final ContractWindow contract;

	SalesQuoteList(ContractWindow parent) {
		super(parent, "PRESUPUESTOS", "Presupuestos");
		contract = parent;

		setDeleteEnabled(false);
		setInsertEnabled(false);
		setEditable(false);

		DataRow data = getRow();
		data.addColumn("CLIENTE");
		data.addColumn("ANYO");
		data.addColumn("SERIE");
		data.addColumn("NUMERO");
		setKeyColumns("CLIENTE,ANYO,SERIE,NUMERO");
		setMaster(contract.linesTab, "CODIGO");

		CobrosTable table = createTable(6);
		table.addColumn("ANYO", "Año", 4, "CLIENTE,ANYO DESC,SERIE,NUMERO DESC");
		table.addColumn("SERIE", "S", 2);
		table.addColumn("NUMERO", "Nº", 6);
		table.addColumn("FECHA", "Fecha", "CLIENTE,FECHA DESC");
		table.addColumn("REFERENCIA", "Referencia", 20);
	}
}
