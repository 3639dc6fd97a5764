/*
 * Filter window for the pending-notes listings. It binds the warehouse, register, client and
 * ordering fields into the parameter row that `buildQuery` reads, and links lookups that fill the
 * name fields. It then lays out the form together with the destination options.
 */
package app.sales;

/**
 * Interfaz con el filtro para los listados de notas pendientes de cobro
 * 
 *
 */
class PendingNotesFilterPane extends ReportFrame {

	private TextField warehouseCode = new LookupField(3);

	private TextField warehouseName = new TextField(40);

	private TextField cashRegisterCode = new LookupField(2);

	private TextField cashRegisterName = new TextField(30);

	private TextField clientCode;

	private TextField clientName;

	private ComboBox ordering;

	final PendingNotesListing report;

	PendingNotesFilterPane(PendingNotesListing listing) {
		super(listing);
		this.report = listing;
		// The client code width comes from the accounting level limit of the report's `filter`.
		this.clientCode = new LookupField(report.filter.getLevelLimit());
		this.clientName = new TextField(40);
		this.ordering = new ComboBox(false);
		// `FECHA` and `CLIENTE` are the only orderings `buildQuery` accepts.
		ordering.clear();
		ordering.addOption("Fecha", "FECHA");
		ordering.addOption("Cliente", "CLIENTE");
		addFilterFields();
		buildPanel();
	}

	private void addFilterFields() {
		final DataRow row = getParams();
		row.bind("ALMACEN", warehouseCode);
		row.bind("CAJA", cashRegisterCode);
		row.bind("CLIENTE", clientCode);
		row.bind("ORDEN", ordering);
		addLookup(warehouseCode, warehouseName, "ALMACENES", "Almacén");
		// la caja se busca por almacen y numero
		{
			// The register lookup binds both warehouse and number, so a register's name is found
			// by the pair of values.
			DataRow relation = new DataRow();
			relation.bind("ALMACEN", warehouseCode);
			relation.bind("NUMERO", cashRegisterCode);
			{
				relation.bind("NOMBRE", cashRegisterName);
				addLookup("ALMACEN,NUMERO", relation, "CAJASPV", "Caja");
			}
			addSearch("NUMERO", relation, "CAJASPV");
		}
		// Links the client code and name fields to the `CLIENTES` lookup.
		Dictionaries.bind(this, clientCode, clientName, "CLIENTES","Cliente");
	}

	private void buildPanel() {
		FormPanel filterPanel = new FormPanel();
		filterPanel.addRow("Almacén:", warehouseCode, warehouseName);
		filterPanel.addRow("Caja:", cashRegisterCode, cashRegisterName);
		filterPanel.addRow("Cliente:", clientCode, clientName);
		filterPanel.addRow("Ordenación:",ordering);
		filterPanel.addGap(4);
		filterPanel.addRow("Destino:", report.createOptions(true));
		getContentPane().add(filterPanel);
	}
}
