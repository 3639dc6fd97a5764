package app.sales;

/**
 * Read-only projects (PROYECTOS) of the customer shown in linesTab.
 */
class ProjectList extends CustomerListTab {

	ProjectList(ContractWindow parent) {
		super(parent, "PROYECTOS", "Proyectos", "CLIENTE,CODIGO");

		CobrosTable table = getTable();
		table.addColumn("CODIGO", "Código", 6, "CLIENTE,CODIGO");
		table.addColumn("NOMBRE", "Nombre", 40, "CLIENTE,NOMBRE");
		table.addColumn("FECHA", "Fecha", "CLIENTE,FECHA DESC");
	}
}
