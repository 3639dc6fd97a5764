/*
 * Payments window that keeps the accounting settings and builds its editor.
 */
package app.sales;

import java.sql.Connection;

import lib.util.XArray;

/**	Panel para realización de pagos. */
public class PaymentsPanel2 extends ImportWindow
{	AccountingParams settings;
	PaymentsEditor paymentsPanel;

	public PaymentsPanel2(AppContext2 n, AccountingParams settings)
	{	super(n, "Realización de pagos");
		// Set before the editor is built, because its constructor reads owner.settings.
		this.settings = settings;
		this.paymentsPanel = new PaymentsEditor(this);
	}

	protected void savePayments(XArray records, Connection jdbc)
	{
	}

}
