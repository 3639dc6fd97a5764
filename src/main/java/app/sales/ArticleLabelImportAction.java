/*
 * Import window for article labels that builds its CSV settings dialog as soon as the window is
 * constructed.
 */
package app.sales;

public class ArticleLabelImportAction extends ImportWindow
{
	ArticleLabelImportDialog dialog = new ArticleLabelImportDialog(this);

	public ArticleLabelImportAction(AppContext2 context) {
		super(context, "Importaci\u00f3n de etiquetas de art\u00edculos");
	}

}
