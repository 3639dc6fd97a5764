/*
 * Extends CreditorsList with a tabbed editor view and adds a follow-up panel after the inherited
 * view setup. The superclass is always built with false, and this constructor runs initView and
 * showView itself only when asked.
 */
package app.sales;

/**
 * With {@code callInitComponents} false the constructor leaves {@link #initLayout()} to the
 * caller.
 */
public class SalesScreen extends CreditorsList {

	public SalesScreen(AppContext2 context, AccountingParams params) {
		this(context, params, true);
	}
	public SalesScreen(AppContext2 context, AccountingParams params, boolean callInitComponents) {
		super(context, params, false);
		if (callInitComponents) {
			this.initView();
			this.showView();
		}
	}

	FollowUpPanel followUp;

	@Override
	protected void initView() {
		super.initView();
		this.followUp = new FollowUpPanel(this, this.view, this.accounting);
	}

	@Override
	protected CreditorsView createView() {
		return new CreditorTabbedEditor(this, true);
	}

}
