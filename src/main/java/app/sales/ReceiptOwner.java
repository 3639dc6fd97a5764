package app.sales;

/**
 * Window of the receipts (RECIBOS) with their form; the code widths come from the company's
 * accounting parameters.
 */
public class ReceiptOwner extends BaseFrame {

    final AccountingParams context;
    final ReceiptForm form;

    public ReceiptOwner(AppContext2 app, AccountingParams context) {
	super(app);
	setResizable(true);
	this.context = context;
	form = new ReceiptForm(this);
    }
}
