package app.sales;

import java.awt.Rectangle;

class PurchaseOfferBlankPage extends ReportSection2
{
	final PurchaseOfferReportFactory owner;

	PurchaseOfferBlankPage (PurchaseOfferReportFactory factory, Rectangle rectangle)
	{
		owner = factory;
		super (rectangle);
		}

	@Override
	public ReportPage getPage(int position)
	{
		// Hidden positions yield no page; marked positions use the header format.
		if (owner.hiddenRows.get (position))
			return null;
		OfferFormat format = owner.pageBreaks.get (position) ? owner.headerFormat : owner.detailFormat;
		ReportPage page = format.newPage ();
		page.add (format.body);
		// Pages before the break row use the early part, the rest the late part.
		page.add ((position < owner.breakRow) ? format.earlyPart : format.latePart);
		return page;
		}
	}
