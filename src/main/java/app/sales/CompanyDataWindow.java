/*
 * Holds the company's AccountingParams and stored data row and opens a CompanyDataPanel, which
 * reads both through these fields.
 */
package app.sales;

/**
 * Ventana de modificación de datos de la empresa.
 */

public class CompanyDataWindow extends ImportWindow {

	final AccountingParams	company;
	/**
	 * Stored company row. The panel resets from it, compares against it and refreshes it after a
	 * committed save.
	 */
	final DataRow			params;

/*------------------------------------------------------*/

	public CompanyDataWindow(AppContext2 appContext, AccountingParams acc, DataRow dat) {
		
		super(appContext, "Datos de la empresa");
		
		this.company = acc;
		this.params = dat;
		
		new CompanyDataPanel(this);
	}
}
