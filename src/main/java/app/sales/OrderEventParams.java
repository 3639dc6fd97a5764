/*
 * Builds the parameter window of the order events listing. Each field is bound by name to the
 * report's parameter row, and each code field gets a lookup that fills its name field. The fields
 * are laid out on a data tab, next to the report's article classification tab. The report's
 * purchase flag decides whether the party is a supplier or a customer, and whether the warehouse
 * is shown.
 */
package app.sales;

/**
 * Formulario de parámetros del listado de eventos de pedidos: fechas de servicio, artículo,
 * cliente o proveedor, almacén (en compras) y clasificación de artículos.
 */
class OrderEventParams extends ReportFrame {

    private final DateField dateFrom = new DateField(), dateTo = new DateField();
    private final TextField article = new LookupField(20), articleName = new TextField(40);
    private final TextField subject, subjectName = new TextField(40);
    private final TextField warehouse = new LookupField(3), warehouseName = new TextField(30);
    final OrderEventReport report;

    OrderEventParams(OrderEventReport report) {
	super(report);
	this.report = report;
	// The length of the party field comes from the level limit of the general parameters, so it is
	// built here and not where it is declared.
	subject = new LookupField(report.owner.getGeneralParams().getLevelLimit());
	DataRow params = getParams();
	// OrderEventPages reads these names for the lines of the selection.
	params.bind("FECHAINI", dateFrom);
	params.bind("FECHAFIN", dateTo);
	params.bind("ARTICULO", article);
	params.bind("A.NOMBRE", articleName);
	params.bind("SUJETO", subject);
	params.bind("S.NOMBRE", subjectName);
	addLookup(article, articleName, "ARTICULOS", "Artículo");
	Dictionaries.bind(this, subject, subjectName, report.purchase ? "PROVEEDORES" : "CLIENTES",
		report.purchase ? "Proveedor" : "Cliente");
	FormPanel data = new FormPanel();
	data.setBorder(new PanelBorder());
	data.addRow("Fecha de servicio inicio:", dateFrom);
	data.append("  Fin:");
	data.append(dateTo);
	data.addRow("Artículo:", article, articleName);
	data.addRow(report.purchase ? "Proveedor:" : "Cliente:", subject, subjectName);
	if (report.purchase) {
	    // ALMACEN and its name are bound only for purchases; in the sales listing no field fills
	    // them.
	    params.bind("ALMACEN", warehouse);
	    params.bind("AL.NOMBRE", warehouseName);
	    addLookup(warehouse, warehouseName, "ALMACENES", "Almacén");
	    data.addRow("Almacén:", warehouse, warehouseName);
	}
	data.addRow("Destino:", report.createOptions(true));
	TabbedPane tabs = new TabbedPane();
	tabs.addTab("Datos", data);
	tabs.addTab("Clasificación de artículos", report.articleLabel);
	getContentPane().add(tabs);
    }
}
