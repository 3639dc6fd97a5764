/*
 * Creates the sums-and-balances job, opens its dialog on construction and builds a document named
 * after the owner for each run.
 */
package app.sales;

public class SumsAndBalancesReport extends ReportJob {

	AccountingParams config;

	public SumsAndBalancesReport(AppContext2 app, AccountingParams config) {
		super(app, "Balance de sumas y saldos");
		this.config = config;
		new SumsAndBalancesDialog(this);
	}

	@Override
	public ReportTemplate createDocument() {
		ReportTemplate dd = new SumsAndBalancesDocument();
		dd.setSheetName(getOwnerName());
		return dd;
	}
}
