package app.sales;

/**
 * Ventana de realización de pagos a clientes.
 */

public class CustomerPaymentWindow extends ImportWindow	{

	AccountingParams 	company;
	PaymentsPanel 		payments;

/*----------------------------------------------------------*/

	public CustomerPaymentWindow(AppContext2 appContext, AccountingParams acc) {
		
		super(appContext, "Realización de pagos a clientes");
		this.company = acc;
		
		// The panel is created after company is set, so it can read the company when it is built.
		payments = new PaymentsPanel(this);
	}

	/** Shows the pending payments to customers to choose from. */
	@Override
	public void run() {
		payments.open();
	}
}
