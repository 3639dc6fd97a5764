package app.sales;

/**
 * Read-only jobs (TRABAJOS) of the customer shown in linesTab, on the jobs tab.
 */
class ExportTab extends FormBase {

	final ContractWindow contract;

	ExportTab(ContractWindow parent) {
		super(parent, "TRABAJOS", "Trabajos");
		contract = parent;

		setDeleteEnabled(false);
		setInsertEnabled(false);
		setEditable(false);

		DataRow data = getRow();
		data.addColumn("CLIENTE");
		data.addColumn("ANYO");
		data.addColumn("DEPARTAMENTO");
		data.addColumn("NUMERO");
		setKeyColumns("CLIENTE,ANYO,DEPARTAMENTO,NUMERO");
		setMaster(contract.linesTab, "CODIGO");

		CobrosTable table = createTable(6);
		table.addColumn("ANYO", "Año", 4, "CLIENTE,ANYO DESC,DEPARTAMENTO,NUMERO DESC");
		table.addColumn("DEPARTAMENTO", "Dpto.", 3);
		table.addColumn("NUMERO", "Nº", 6);
		table.addColumn("FECHA", "Fecha", "CLIENTE,FECHA DESC");
		table.addColumn("DESCRIP", "Descripción", 30);
	}
}
