/*
 * A value holder that stores each new value and then makes its budget mail panel rebuild the
 * addresses and the subject line.
 */
package app.sales;

import lib.util.ValueHolder;

class BudgetRefreshField extends ValueHolder {

    final BudgetMailPanel panel;

    BudgetRefreshField(BudgetMailPanel parent) {
        super();
        this.panel = parent;
    }

    @Override
    public void setObject(Object value) {
        super.setObject(value);
        this.panel.refreshSubject();
    }
}
