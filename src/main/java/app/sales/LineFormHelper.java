package app.sales;

import lib.util.ValueHolder;

/** What cloning an order line sends with it: the company of the session the order belongs to. */
class LineFormHelper {

	final ValueHolder companyField = new ValueHolder();
	final OrderContext context;

	LineFormHelper(OrderContext context) {
		this.context = context;
	}

	/** Reads the company of the session again. */
	void refresh() {
		companyField.setObject(context.settings.getCompanyCode());
	}

	/** Whether a line may be cloned: the session has a company. */
	boolean isReady() {
		return companyField.getObject() != null;
	}
}
