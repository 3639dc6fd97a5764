package app.sales;

/**
 * The payments to customers of a CustomerPaymentWindow: the payments panel on the window's company.
 */
class PaymentsPanel extends PaymentsPanelBase {

    final CustomerPaymentWindow owner;

    PaymentsPanel(CustomerPaymentWindow owner) {
	super(owner, owner.company, owner.getContext());
	this.owner = owner;
    }
}
