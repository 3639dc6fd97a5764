/*
 * Import window for article photos that builds its CSV settings dialog on construction.
 */
package app.sales;

public class PhotoImportAction extends ImportWindow
{
	PhotoImportDialog dialog = new PhotoImportDialog(this);

	public PhotoImportAction(AppContext2 context) {
		super(context, "Importaci\u00f3n de fotos de art\u00edculos");
	}

}
