/*
 * Passes the context, accounting parameters, a false flag and a fixed title to the inherited
 * report builder.
 */
package app.sales;

/**
 * Sales report of jobs.
 */
public class JobSalesReport extends CanonReportBuilder {

	public JobSalesReport(AppContext2 apl, AccountingParams config) {
		super(apl, config, false, "Informe de ventas de trabajos");
	}

}
