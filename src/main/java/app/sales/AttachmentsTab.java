package app.sales;

/**
 * Read-only jobs (TRABAJOS) of the customer shown in linesTab, on the consumption tab.
 */
class AttachmentsTab extends CustomerListTab {

	AttachmentsTab(ContractWindow parent) {
		super(parent, "TRABAJOS", "Trabajos", "CLIENTE,ANYO,DEPARTAMENTO,NUMERO");

		CobrosTable table = getTable();
		table.addColumn("ANYO", "Año", 4, "CLIENTE,ANYO DESC,DEPARTAMENTO,NUMERO DESC");
		table.addColumn("DEPARTAMENTO", "Dpto.", 3);
		table.addColumn("NUMERO", "Nº", 6);
		table.addColumn("FECHA", "Fecha", "CLIENTE,FECHA DESC");
		table.addColumn("DESCRIP", "Descripción", 30);
		table.addDecimalColumn("IMPORTEFAC", "Importe", 9, 2);
	}
}
