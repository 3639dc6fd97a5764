/*
 * Stores each value and shows it in the panel's restoLabel; any value that is not a String fails
 * the cast.
 */
package app.sales;

import lib.util.ValueHolder;

class TicketRestoField extends ValueHolder {

    final TicketMailForm form;
    final TicketMailPanel panel;

    TicketRestoField(TicketMailPanel pan, TicketMailForm f) {
        super();
        this.panel = pan;
        this.form = f;
    }

    @Override
    public void setObject(Object value) {
        super.setObject(value);
        this.panel.restoLabel.setText((String) value);
    }
}
