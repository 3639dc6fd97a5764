package app.sales;

/**
 * Read-only delivery notes (VENALBARANES) of the customer shown in linesTab, on the sales tab.
 */
class SummaryTab extends FormBase {

	final ContractWindow contract;

	SummaryTab(ContractWindow parent) {
		super(parent, "VENALBARANES", "Albaranes");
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
		table.addDecimalColumn("TOTALBARAN", "Total", 9, 2);
	}
}
