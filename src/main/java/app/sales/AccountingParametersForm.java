/*
 * Builds the accounting parameters window: it keeps the parameters, creates the account combo and
 * the general and report panels, and calls generalPanel.init only once both panels exist.
 */
package app.sales;

public class AccountingParametersForm extends BaseFrame
{
	AccountingParams config;
	TextField periodField;
	ParamPanel generalPanel;
	ReportTab accountingPanel;
	
	public AccountingParametersForm( AppContext2 app, AccountingParams config ) {
		super( app );
		this.config = config;
		periodField = new AccountCombo( this.config );
		generalPanel = new ParamPanel( this );
		accountingPanel = new ReportTab( this );
		
		generalPanel.init();
		setResizable( true );
	}
	
}
