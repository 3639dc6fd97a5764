/*
 * Builds the parameter form for the contract listing. The constructor creates the input widgets,
 * fills the two option lists, binds each widget to a key of the frame's parameter row, and lays
 * them out in a two-tab pane. The bound keys, such as ORDEN, DETALLAR, TOTAL, SERIE and FECHAINI,
 * are the ones ContractReport reads from its parameter row. The second tab shows the owner's
 * classification panel, which that report also uses for its filter notes.
 */
package app.sales;

class SalesFilterPanel extends ReportFrame {
	private ComboBox finishedFilter;
	private ComboBox orderFilter;
	private TextField serieFrom;
	private TextField serieTo;
	private TextField clientFrom;
	private TextField clientFromName;
	private TextField clientInvoiceFrom;
	private TextField clientInvoiceName;
	private TextField repFrom;
	private TextField repName;
	private TextField projectFrom;
	private TextField projectName;
	private TextField dateStart;
	private TextField dateEnd;
	private TextField cancelStart;
	private TextField cancelEnd;
	private CheckBox detailLines;
	private CheckBox totalize;
	final SalesReportModule owner8;

	SalesFilterPanel(SalesReportModule caller) {
		super(caller);
		finishedFilter = new ComboBox(false);
		orderFilter = new ComboBox(false);
		serieFrom = new TextField(2);
		serieTo = new TextField(30);
		// owner8 must be set before the lookup fields are created, because their width comes from
		// owner8.settings.
		owner8 = caller;
		clientFrom = new LookupField(owner8.settings.getGeneralIntValue());
		clientFromName = new TextField(40);
		clientInvoiceFrom = new LookupField(owner8.settings.getGeneralIntValue());
		clientInvoiceName = new TextField(40);
		repFrom = new LookupField(owner8.settings.getGeneralIntValue());
		repName = new TextField(40);
		projectFrom = new LookupField(6);
		projectName = new TextField(40);
		dateStart = new DateField();
		dateEnd = new DateField();
		cancelStart = new DateField();
		cancelEnd = new DateField();
		detailLines = new CheckBox("Detallar líneas");
		totalize = new CheckBox("Totalizar");
		finishedFilter.clear();
		// The situation list stores a Boolean under FINALIZADO: false for "En curso", true for
		// "Finalizado".
		finishedFilter.addOption("En curso", Boolean.valueOf(false));
		finishedFilter.addOption("Finalizado", Boolean.valueOf(true));
		orderFilter.clear();
		// These three values are the only ORDEN keys ContractReport can group by; any other makes
		// its group heading fail.
		orderFilter.addOption("Cliente", "CLIENTE");
		orderFilter.addOption("Cliente a facturar", "CFACTURAR");
		orderFilter.addOption("Representante", "REPRESENTANTE");
		registerFields();
		buildPanel();
	}

	private void registerFields() {
		DataRow para = getParams();
		para.bind("FINALIZADO", finishedFilter);
		para.bind("ORDEN", orderFilter);
		para.bind("SERIE", serieFrom);
		para.bind("CLIENTE", clientFrom);
		para.bind("CFACTURAR", clientInvoiceFrom);
		para.bind("REPRESENTANTE", repFrom);
		para.bind("PROYECTO", projectFrom);
		para.bind("FECHAINI", dateStart);
		para.bind("FECHAFIN", dateEnd);
		para.bind("BAJAINI", cancelStart);
		para.bind("BAJAFIN", cancelEnd);
		para.bind("DETALLAR", detailLines);
		para.bind("TOTAL", totalize);
		// The name fields are bound too, so the report's filter notes can show a name beside each
		// code.
		para.bind("C.NOMBRE", clientFromName);
		para.bind("F.NOMBRE", clientInvoiceName);
		para.bind("R.NOMBRE", repName);
		para.bind("P.NOMBRE", projectName);
		Dictionaries.bind(this, clientFrom, clientFromName, "CLIENTES", "Cliente");
		Dictionaries.bind(this, clientInvoiceFrom, clientInvoiceName, "CLIENTES", "Cliente a facturar");
		Dictionaries.bind(this, repFrom, repName, "REPRESENTANTES", "Representante");
		// serieTo serves as the name field of the series lookup and is not bound to a parameter
		// key itself.
		addLookup(serieFrom, serieTo, "VENSERIES", "Serie");
		addLookup(projectFrom, projectName, "PROYECTOS", "Proyecto");
		// Line detail is on by default, so the listing includes contract lines unless the box is
		// unchecked.
		setDefault(detailLines, Boolean.valueOf(true));
	}

	private void buildPanel() {
		FormPanel filterPanel = new FormPanel();
		filterPanel.setBorder(new PanelBorder());
		filterPanel.addRow("Situación:", finishedFilter);
		filterPanel.addGap(4);
		filterPanel.addRow("Ordenación:", orderFilter);
		filterPanel.addGap(4);
		filterPanel.addRow("Serie de albarán:", serieFrom, serieTo);
		filterPanel.addRow("Cliente:", clientFrom, clientFromName);
		filterPanel.addRow("Cliente a facturar:", clientInvoiceFrom, clientInvoiceName);
		filterPanel.addRow("Representante:", repFrom, repName);
		filterPanel.addRow("Proyecto:", projectFrom, projectName);
		filterPanel.addGap(4);
		filterPanel.addRow("Fecha inicio:", dateStart);
		filterPanel.append(" Fin:", dateEnd);
		filterPanel.addRow("F. baja inicio:", cancelStart);
		filterPanel.append(" Fin:", cancelEnd);
		filterPanel.addGap(4);
		filterPanel.addRow("", detailLines);
		filterPanel.addRow("", totalize);
		filterPanel.addGap(4);
		filterPanel.addRow("Destino:", owner8.createOptions(true));
		TabbedPane tabs = new TabbedPane();
		tabs.addTab("Datos", filterPanel);
		tabs.addTab("Clasificación", owner8.classificationPanel);
		getContentPane().add(tabs);
	}
}
