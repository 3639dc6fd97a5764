package app.sales;

/**
 * The making of the remittances of receipts to a bank (REMESAS_REALIZAR): the pending collections
 * chosen in its form (cobros) are handed to the remittance window, which makes the remittance.
 */
public class RemesaModel extends ImportWindow {

    final AccountingParams context;
    final RemesaCobros cobros;
    /** The collections of the remittance: their codes (an XArray), or the SQL condition that selects them. */
    Object selection;

    public RemesaModel(AppContext2 app, AccountingParams context) {
	super(app, "Realización de remesas");
	this.context = context;
	cobros = new RemesaCobros(this);
    }

    /** The form of the pending collections is shown. */
    @Override
    public void open() {
	cobros.open();
    }
}
