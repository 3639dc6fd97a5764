package app.sales;

import lib.util.ValueHolder;

/**
 * Value holder whose every store also makes p refresh its summary.
 */
class FacturaRefreshListener extends ValueHolder {

final InvoiceMailForm p;

FacturaRefreshListener(InvoiceMailForm p) {
	this.p = p;
}

/**
 Stores the new value, then p refreshes its summary container.
 */
@Override
public void setObject(Object x) {
	super.setObject(x);
	p.refreshSummary();
}
}
