/*
 * Report job for the account statement: constructing it opens its parameter panel, and
 * createDocument returns an AccountStatementSource named after the owner.
 */
package app.sales;

public class AccountStatementReport extends ReportJob {

	AccountingParams context;

	public AccountStatementReport(AppContext2 app, AccountingParams company) {
		super(app, "Extracto de cuentas");
		context = company;
		new AccountStatementPanel(this);
	}

	@Override
	public ReportTemplate createDocument() {
		ReportTemplate source = new AccountStatementSource(context);
		source.setSheetName(getOwnerName());
		return source;
	}

}
