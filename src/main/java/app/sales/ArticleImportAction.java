/*
 * Import window for articles that builds its settings dialog on construction and reports
 * IMPORTAR_ARTICULOS as its procedure name.
 */
package app.sales;

import lib.io.CsvFileInput;
import lib.util.XArray;

public class ArticleImportAction extends ImportWindow
{
	ArticleImportDialog dialog = new ArticleImportDialog(this);

	public ArticleImportAction(AppContext2 context) {
		super(context, "Importación de artículos");
	}

	protected String getProcedureName() {
		return "IMPORTAR_ARTICULOS";
	}

	protected void importBatch(CsvFileInput csvInput, XArray batch) {
	}

}
