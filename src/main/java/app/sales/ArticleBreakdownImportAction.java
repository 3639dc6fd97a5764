/*
 * Import window for article breakdowns that builds its CSV settings dialog when the window is
 * constructed.
 */
package app.sales;

public class ArticleBreakdownImportAction extends ImportWindow
{
	ArticleBreakdownImportDialog dialog = new ArticleBreakdownImportDialog(this);

	public ArticleBreakdownImportAction(AppContext2 context) {
		super(context, "Importaci\u00f3n de desgloses de art\u00edculos");
	}

}
