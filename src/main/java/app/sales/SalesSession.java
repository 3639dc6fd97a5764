package app.sales;

/**
 * Process of the receipts' generation (RECIBOS_GENERAR): holds the company's accounting
 * parameters that its dialog reads, and builds that dialog.
 */
public class SalesSession extends ImportWindow {

    final AccountingParams params;

    public SalesSession(AppContext2 context, AccountingParams params) {
	super(context, "Generación de recibos");
	this.params = params;
	new ReceiptGenerator(this);
    }
}
