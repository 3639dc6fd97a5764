/*
 * Runs the purchase-offer print job for the stored management parameters, keeping an optional
 * print dialog. execute prints directly when all print options are set and otherwise opens the
 * dialog with the record; createDocument supplies the template used for printing.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;

/**
 * Print a purchase offer.
 */
public class PurchaseOfferFrame extends ReportJob
{
	private ManagementParams owner;
	private PurchaseOfferPrintDialog printDialog;

	public PurchaseOfferFrame (AppContext2 context, ManagementParams owner)
	{
		this (context, owner, true);
		}

	public PurchaseOfferFrame (AppContext2 context, ManagementParams owner, boolean createDialog)
	{
		super (context, "Ofertas de compra");
		this.owner = owner;
		resetMargins ();
		if (createDialog)
			createPrintDialog ();
		}

	protected void createPrintDialog ()
	{
		printDialog = new PurchaseOfferPrintDialog (this);
		}

	/**
	 * Print directly when format, copies and valuation are given;
	 * otherwise pass the record to the print dialog.
	 */
	@Override
	public void execute (DataRow options) throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException
	{
		// All three must be positive: FORMATO 1, NUMCOPIAS 0 and VALORAR 1 still goes to the
		// dialog instead of printing.
		if (options.getInt ("FORMATO") > 0 && options.getInt ("NUMCOPIAS") > 0 && options.getInt ("VALORAR") > 0)
			super.execute (options);
		else
			printDialog.applyRecord (options);
		}

	@Override
	public ReportTemplate createDocument ()
	{
		// A new template is built on each call, sharing the same management parameters.
		return new PurchaseOfferReportFactory (owner);
		}
	}
