/*
 * Supplier maintenance form: createDetailPanel supplies a SupplierDetailPanel, and after the base
 * components a FollowUpPanel is stored in linesTable for that panel's follow-up tab; the shorter
 * constructor initializes and activates at once.
 */
package app.sales;

@SuppressWarnings("serial")
public class SupplierForm extends BaseDetailForm
{
	public SupplierForm(AppContext2 app,AccountingParams account)
	{
		this(app,account,true);
	}

	public SupplierForm(AppContext2 app,AccountingParams account,boolean initialize)
	{
		super(app,account,false);
		if (initialize)
		{
			initComponents();
			activate();
		}
	}

	@Override
	protected void initComponents()
	{
		super.initComponents();
		linesTable = new FollowUpPanel(this,detailPanel,accounting);
	}

	@Override
	protected BaseDetailPanel createDetailPanel()
	{
		return new SupplierDetailPanel(this,true);
	}

	FollowUpPanel linesTable;
}
