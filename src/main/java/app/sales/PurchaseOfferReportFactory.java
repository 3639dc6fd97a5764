/*
 * Supplies the sections for purchase-offer reports: render builds the page source from the
 * options, createSheet returns a PurchaseOfferBlankPage, and createMailer takes the mailer from
 * the purchase parameters. The blank page reads this object's package-visible breakRow,
 * pageBreaks, hiddenRows and two formats, so whatever fills them decides each position's blank
 * page.
 */
package app.sales;

import java.awt.Rectangle;
import java.sql.SQLException;
import java.util.BitSet;

import lib.util.XMap;

/**
 * Report template for purchase offers.
 */
public class PurchaseOfferReportFactory extends ReportTemplate
{
	DataRow headerRecord = new DataRow ("CONTACTO", "REFERENCIA", "TPORTES", "FORMAPAGO", "DTOCOM", "DTOESP", "DTOPPAG");
	DataRow lineRecord = new DataRow ("TITULO", "LINEA", "SUREFERENCIA", "NOMBRE", "ARTICULO", "CAJAS", "UNIDADES", "MEDIDA", "PRECIO", "DESCUENTO", "IMPORTE", "TIPOIVA");
	ManagementParams context;
	boolean showFooter, showTotals;
	OfferFormat headerFormat, detailFormat;
	/**
	 * Starts at Integer.MAX_VALUE, so every blank page uses its format's earlyPart until the value
	 * is lowered.
	 */
	int breakRow = Integer.MAX_VALUE;
	/**
	 * Indexed by page position: a set bit in pageBreaks picks headerFormat over detailFormat, and
	 * a set bit in hiddenRows makes the blank page null.
	 */
	BitSet pageBreaks = new BitSet ();
	BitSet hiddenRows = new BitSet ();

	public PurchaseOfferReportFactory ()
	{
		this (null);
		}

	protected PurchaseOfferReportFactory (ManagementParams context)
	{
		resetPageMargins ();
		this.context = context;
		}

	@Override
	public ReportSection2 render (Rectangle rectangle, XMap options) throws SQLException
	{
		return new OfferPageSource (this, rectangle, options);
		}

	@Override
	public ReportSection2 createSheet (Rectangle rectangle, XMap options)
	{
		return new PurchaseOfferBlankPage (this, rectangle);
		}

	@Override
	public lib.util.SmtpMailer createMailer ()
	{
		return context.getPurchaseParams ().getMailer ();
		}
	}
