package app.sales;

/**
 * Parameter window of the point of sale's sales by period (PeriodSalesReport): the dates, the
 * warehouse and the till that PosPeriodReport reads.
 */
class PeriodSalesFilterPane extends ReportFrame
{
	PeriodSalesFilterPane(PeriodSalesReport owner)
	{
		super(owner);
		DateField start = new DateField(), end = new DateField();
		TextField warehouse = new LookupField(3), warehouseName = new TextField(30), till = new LookupField(3);
		DataRow params = getParams();
		params.bind("FECHAINI", start);
		params.bind("FECHAFIN", end);
		params.bind("ALMACEN", warehouse);
		params.bind("CAJA", till);
		setRequired(start, "Fecha inicio");
		setRequired(end, "Fecha fin");
		addLookup(warehouse, warehouseName, "ALMACENES", "Almacén");

		FormPanel form = new FormPanel();
		form.addRow("Fecha inicio:", start);
		form.append("  Fin:");
		form.append(end);
		form.addRow("Almacén:", warehouse, warehouseName);
		form.addRow("Caja:", till);
		form.addGap(4);
		form.addRow("Destino:", owner.createOptions(true));
		getContentPane().add(form);
	}
}
