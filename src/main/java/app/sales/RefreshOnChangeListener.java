package app.sales;

import lib.util.ValueHolder;

/**
 * Value holder whose every store also makes p refresh its subject.
 */
class RefreshOnChangeListener extends ValueHolder {

final JobMailPanel p;

RefreshOnChangeListener(JobMailPanel p) {
	this.p = p;
}

/**
 Stores the new value, then p refreshes its subject.
 */
@Override
public void setObject(Object x) {
	super.setObject(x);
	p.refreshSubject();
}
}
