package app.sales;

/**
 * Listado de ventas del TPV por periodo
 * 
 */
public class PeriodSalesReport extends ReportJob {

	// - C O N S T R U C T O R E S ----------------------------------------

	public PeriodSalesReport(AppContext2 main) {
		super(main, "TPV - Ventas por periodo");
		new PeriodSalesFilterPane(this);
	}

	// - M E T O D O S ----------------------------------------------------

	@Override
	public ReportTemplate createDocument() {
		// A new template is built on each call, carrying the current options.
		ReportTemplate template = new PosPeriodReport();
		template.setSheetName(getOwnerName());
		return template;
	}
}
