/*
 * Builds the options dialog of the profit-by-article report. Each date, code, name, combo and
 * check box control is bound in the parameter row under a fixed name. Each code field is paired
 * with a name field, which a lookup fills. The "Datos" tab holds these controls and the
 * destination chooser. The filters shown on the other tabs stay owned by ArticleReportModule,
 * which reads them when its query opens.
 */
package app.sales;

import javax.swing.JPanel;

/**
 * Options dialog of the profit by article report (ArticleReportModule). Each control is bound under
 * the parameter name that ArticleTotalsReport, ArticleProfitRows and INF_BENEFICIOS_ARTICULOS read;
 * the owner's four filters are its other tabs.
 */
class ArticleProfitOptions extends ReportFrame {

	final ArticleReportModule owner;

	ArticleProfitOptions(ArticleReportModule owner) {
		super(owner);
		this.owner = owner;
		DateField startDate = new DateField(), endDate = new DateField();
		DateField invoiceStartDate = new DateField(), invoiceEndDate = new DateField();
		TextField firstCode = new TextField(15), firstName = new TextField(40);
		TextField lastCode = new TextField(15), lastName = new TextField(40);
		TextField familyCode = new TextField(10), familyName = new TextField(30);
		TextField warehouseCode = new LookupField(3), warehouseName = new TextField(40);
		TextField repCode = new LookupField(owner.settings.getGeneralIntValue()), repName = new TextField(40);
		ComboBox statusCombo = new ComboBox(true);
		statusCombo.addOption("Pendientes", "P");
		statusCombo.addOption("Facturados", "F");
		CheckBox notes = new CheckBox("Albaranes"), tickets = new CheckBox("Tickets"), jobs = new CheckBox("Trabajos");
		CheckBox byArticle = new CheckBox("Detallar artículos"), byFamily = new CheckBox("Detallar familias");
		CheckBox fromSales = new CheckBox("Beneficio sobre venta"), selection = new CheckBox("Incluir selección en listado");

		// openQuery copies sixteen of these names, in its own fixed order, into the options of
		// INF_BENEFICIOS_ARTICULOS. The _NOM names and SELECCION are bound here but are not among
		// them.
		DataRow p = getParams();
		p.bind("FECHAINI", startDate);
		p.bind("FECHAFIN", endDate);
		p.bind("ARTINI", firstCode);
		p.bind("ARTFIN", lastCode);
		p.bind("FAMILIA", familyCode);
		p.bind("ALMACEN", warehouseCode);
		p.bind("REPRESENTANTE", repCode);
		p.bind("SITUACION", statusCombo);
		p.bind("FACFECHAINI", invoiceStartDate);
		p.bind("FACFECHAFIN", invoiceEndDate);
		p.bind("ALBARANES", notes);
		p.bind("TICKETS", tickets);
		p.bind("TRABAJOS", jobs);
		// DETALLART also decides whether ArticleProfitRows writes the ARTICULO or the FAMILIA
		// column first.
		p.bind("DETALLART", byArticle);
		p.bind("DETALLFAM", byFamily);
		p.bind("BENEFVENT", fromSales);
		p.bind("SELECCION", selection);
		p.bind("ARTINI_NOM", firstName);
		p.bind("ARTFIN_NOM", lastName);
		p.bind("FAMILIA_NOM", familyName);
		p.bind("ALMACEN_NOM", warehouseName);
		p.bind("REPRESENTANTE_NOM", repName);
		addLookup(firstCode, firstName, "ARTICULOS", "Artículo");
		addLookup(lastCode, lastName, "ARTICULOS", "Artículo");
		addLookup(familyCode, familyName, "FAMILIAS", "Familia");
		addLookup(warehouseCode, warehouseName, "ALMACENES", "Almacén");
		Dictionaries.bind(this, repCode, repName, "REPRESENTANTES", "Representante");
		// By default all three sale kinds are included, articles are detailed and the selection is
		// listed. Family detail and profit over sales start unchecked.
		for (CheckBox on : new CheckBox[] { notes, tickets, jobs, byArticle, selection })
			setDefault(on, Boolean.TRUE);

		FormPanel data = new FormPanel();
		data.setBorder(new PanelBorder());
		data.addRow("Fecha inicio:", startDate);
		data.append(" Fin:", endDate);
		data.addRow("Artículo inicio:", firstCode, firstName);
		data.addRow("Artículo fin:", lastCode, lastName);
		data.addRow("Familia:", familyCode, familyName);
		data.addRow("Almacén:", warehouseCode, warehouseName);
		data.addRow("Representante:", repCode, repName);
		data.addGap(4);
		data.addRow("Ventas:", notes);
		data.append(tickets);
		data.append(jobs);
		data.addRow("Situación albaranes:", statusCombo);
		data.addRow("Fecha factura inicio:", invoiceStartDate);
		data.append(" Fin:", invoiceEndDate);
		data.addGap(4);
		data.addRow("", byArticle);
		data.append(byFamily);
		data.addRow("", fromSales);
		data.append(selection);
		data.addGap(4);
		data.addRow("Destino:", owner.createOptions(true));

		// The delivery-series, department and invoice-series filters share one tab. openQuery
		// sends a mode and selection for each of them, after the mode and codes of the article
		// filter.
		JPanel series = new BoxPanel(false);
		series.add(owner.deliverySeriesSelection, 1);
		series.add(owner.departmentSelection, 1);
		series.add(owner.invoiceSeriesSelection, 1);
		TabbedPane tabs = new TabbedPane();
		tabs.addTab("Datos", data);
		tabs.addTab("Clasificación de artículos", owner.articleSelection);
		tabs.addTab("Series y dptos.", series);
		getContentPane().add(tabs);
	}
}
