/*
 * Window for archiving invoices. It keeps the accounting parameters and the name of the stored
 * procedure to call, VENFACTURAS_ARCHIVAR_PRO unless another name is given, and builds the
 * selection panel.
 */
package app.sales;

/** Marcar las facturas para archivar
  *
  */

public class InvoiceArchiveDialog extends ImportWindow
{
	AccountingParams session;
	ArchiveInvoicesPanel panel;
	String procedureName;

	public InvoiceArchiveDialog(AppContext2 conn, AccountingParams pp)
	{	this(conn,pp,"VENFACTURAS_ARCHIVAR_PRO");
	}

	public InvoiceArchiveDialog(AppContext2 conn, AccountingParams pp, String procedureName)
	{	super(conn,"Ventas - Archivo de facturas");
		this.session=pp;
		this.procedureName=procedureName;
		panel=new ArchiveInvoicesPanel(this);
	}

}
