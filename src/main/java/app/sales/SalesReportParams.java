/*
 * Builds the parameter window for the sales listing. Store, register and a date range are bound to
 * the report parameters that buildQuery reads, and lookups fill in the store and register names.
 * The register lookup and search share a mapping that binds both store and register number, keyed
 * by the pair ALMACEN,NUMERO.
 */
package app.sales;

/**
 * Parametros de impresion.
 */
class SalesReportParams extends ReportFrame
{
	private TextField almacenField = new LookupField(3);
	private TextField almacenNameField = new TextField(40);
	private TextField cajaField = new LookupField(2);
	private TextField cajaNameField = new TextField(30);
	private TextField fechaIniField = new DateField();
	private TextField fechaFinField = new DateField();
	final SalesReportDefinition owner;

	SalesReportParams(SalesReportDefinition owner)
	{
		super(owner);
		this.owner = owner;
		initLookups();
		initForm();
	}

	private void initLookups()
	{
		DataRow prm = getParams();
		prm.bind("ALMACEN", almacenField);
		prm.bind("CAJA", cajaField);
		// These names are the ones SalesReportDefinition.buildQuery tests; there, a register is
		// used only when a store is also set.
		prm.bind("FECHAINI", fechaIniField);
		prm.bind("FECHAFIN", fechaFinField);
		addLookup(almacenField, almacenNameField, "ALMACENES", "Almacén");
		DataRow map = new DataRow();
		map.bind("ALMACEN", almacenField);
		map.bind("NUMERO", cajaField);
		map.bind("NOMBRE", cajaNameField);
		addLookup("ALMACEN,NUMERO", map, "CAJASPV", "Caja");
		addSearch("NUMERO",map,"CAJASPV");
	}

	private void initForm()
	{
		FormPanel form = new FormPanel();
		form.addRow("Almacén:", almacenField, almacenNameField);
		form.addRow("Caja:", cajaField, cajaNameField);
		form.addRow("Fecha Inicio:", fechaIniField);
		// The end date is placed on the same row as the start date.
		form.append("  Fin:"); form.append(fechaFinField);
		form.addGap(4);
		// The destination choices come from the owning report job.
		form.addRow("Destino:", owner.createOptions(true));
		getContentPane().add(form);
	}
}
