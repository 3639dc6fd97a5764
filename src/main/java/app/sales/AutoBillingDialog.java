package app.sales;

/**
 * Window for automatic invoicing that takes the general parameters from ManagementParams and
 * builds an AutoInvoiceFrame bound to itself.
 */
public class AutoBillingDialog extends ImportWindow
{
	AccountingParams session;
	AutoInvoiceFrame panel;

	public AutoBillingDialog(AppContext2 conn, ManagementParams pp)
	{	super(conn,"Ventas - Facturación automática");
		session=pp.getGeneralParams();
		panel=new AutoInvoiceFrame(this);
	}
}
