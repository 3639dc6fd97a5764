package app.sales;

/**
 * The payments to make (PaymentsPanel2): the payments listed, in a dialog over the window, each
 * with its supplier or creditor, due date, document and amount.
 */
class PaymentDetailDialog extends DialogWindow {

    final PaymentsPanel2 owner;

    PaymentDetailDialog(PaymentsPanel2 owner) {
	super(owner.getContext(), owner.getTitle() + " - Detalle");
	this.owner = owner;
	contentPanel.add(owner.paymentsPanel.queryHelper);
	getContentPane().add(contentPanel);
    }

    /** Shows the payments listed now. */
    void showDialog() {
	owner.paymentsPanel.queryHelper.reload();
	onOpen();
    }
}
