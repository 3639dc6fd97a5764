package app.sales;

/**
 * The choice of the pending payments to customers (PAGOS of contact type C) of the customer payments'
 * window (CustomerPaymentWindow).
 */
class PaymentsPanel extends PaymentsPanelBase {

    final CustomerPaymentWindow owner;

    PaymentsPanel(CustomerPaymentWindow owner) {
	super(owner, owner.company, owner.getContext());
	this.owner = owner;
	contactTypeField.addOption("Cliente", "C");
    }

    /** The pending payments whose contact is a customer. */
    @Override
    protected String buildWhereClause() {
	return super.buildWhereClause() + " AND CONTIP='C'";
    }
}
