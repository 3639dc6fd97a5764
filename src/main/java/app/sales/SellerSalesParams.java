/*
 * Builds the parameter dialog for the seller sales listing: seller, date range and warehouse
 * fields are bound to the VENDEDOR, FECHAINI, FECHAFIN and ALMACEN parameters, and the seller and
 * warehouse codes get lookups that fill their name fields. The form ends with the report's
 * destination options.
 */
package app.sales;

class SellerSalesParams extends ReportFrame {
	private TextField vendorField;
	private TextField vendorNameField;

	private TextField dateFromField;
	private TextField dateToField;

	private TextField warehouseField;
	private TextField warehouseNameField;

	final SellerSalesReport report;

	SellerSalesParams(SellerSalesReport report) {
		super(report);
		this.report = report;

		// The seller code width follows the context's level limit.
		vendorField = new LookupField(report.context.getLevelLimit());
		vendorNameField = new TextField(40);
		dateFromField = new DateField();
		dateToField = new DateField();
		warehouseField = new LookupField(3);
		warehouseNameField = new TextField(40);

		bindParameters();
		buildLayout();
	}

	private void bindParameters() {
		DataRow u = getParams();
		u.bind("VENDEDOR", vendorField);
		u.bind("FECHAINI", dateFromField);
		u.bind("FECHAFIN", dateToField);
		u.bind("ALMACEN", warehouseField);

		// Seller names come from REPRESENTANTES, warehouse names from ALMACENES.
		Dictionaries.bind(this, vendorField, vendorNameField, "REPRESENTANTES", "Vendedor");
		addLookup(warehouseField, warehouseNameField, "ALMACENES", "Almacén");
	}

	private void buildLayout() {
		FormPanel line = new FormPanel();

		line.addRow("Vendedor:", vendorField, vendorNameField);

		line.addRow("Fecha Inicio:", dateFromField);
		line.append("  Fin:");
		line.addRow(dateToField);
		line.addRow("Almacén:", warehouseField, warehouseNameField);

		line.addGap(4);
		line.addRow("Destino:", report.createOptions(true));

		getContentPane().add(line);
	}
}
