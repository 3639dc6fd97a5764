package app.sales;

/**
 * Read-only projects (PROYECTOS) of the customer shown in linesTab.
 */
class ProjectList extends FormBase {

	final ContractWindow contract;

	ProjectList(ContractWindow parent) {
		super(parent, "PROYECTOS", "Proyectos");
		contract = parent;

		setDeleteEnabled(false);
		setInsertEnabled(false);
		setEditable(false);

		DataRow data = getRow();
		data.addColumn("CLIENTE");
		data.addColumn("CODIGO");
		setKeyColumns("CLIENTE,CODIGO");
		setMaster(contract.linesTab, "CODIGO");

		CobrosTable table = createTable(6);
		table.addColumn("CODIGO", "Código", 6, "CLIENTE,CODIGO");
		table.addColumn("NOMBRE", "Nombre", 40, "CLIENTE,NOMBRE");
		table.addColumn("FECHA", "Fecha", "CLIENTE,FECHA DESC");
	}
}
