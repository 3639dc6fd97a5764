/*
 * Serves page n from entry n - 1 of the owner's page list, returning no page when the list is
 * empty or the entry is null.
 */
package app.sales;

import java.awt.Rectangle;

class PrintLinePages extends ReportSection2 {

	final PrintLineReport owner;

	PrintLinePages(PrintLineReport sy, Rectangle location) {
		super(location);
		owner = sy;
	}

	@Override
	public ReportPage getPage(int pageIndex) {
		if (owner.pages.isEmpty())
			return null;
		
		PageEntry pe = (PageEntry) owner.pages.get(pageIndex - 1);

		if (pe == null)
			return null;
		return pe.formPage();
	}
}
