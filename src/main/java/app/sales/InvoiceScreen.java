package app.sales;

/**
 * The VERI*FACTU records window (menu FRM_VRFTCAD): the invoices, cancellations and tickets chained
 * in VRFTCAD with the state of their send and the agency's answer; a double click opens the
 * document of the record.
 */
public class InvoiceScreen extends BaseFrame {
    /** The company's settings that the window was opened with. */
    final AccountingParams source;
    final InvoiceVerifyPanel panel;

    public InvoiceScreen(AppContext2 context, AccountingParams source) {
	super(context);
	this.source = source;
	setTitle("VERI*FACTU - Registros de facturación");
	panel = new InvoiceVerifyPanel(this);
	getContentPane().add(panel.createContent());
	panel.getTable().reload();
    }
}
