package app.sales;

import lib.util.ValueHolder;

/**
 * Value holder whose every store also makes p refresh its summary.
 */
class PedidoRefreshListener extends ValueHolder {

final OrderMailForm p;

PedidoRefreshListener(OrderMailForm p) {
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
