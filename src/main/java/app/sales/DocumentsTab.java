package app.sales;

/**
 * Read-only sales orders (VENPEDIDOS) of the customer shown in linesTab.
 */
class DocumentsTab extends FormBase {

	final ContractWindow contract;

	DocumentsTab(ContractWindow parent) {
		super(parent, "VENPEDIDOS", "Pedidos");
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
