/*
 * A value holder that stores each new note text and then makes its ticket mail panel rebuild the
 * addresses and the subject.
 */
package app.sales;

import lib.util.ValueHolder;

class TicketNoteField extends ValueHolder {

    final TicketMailPanel owner;

    TicketNoteField(TicketMailPanel parent) {
        super();
        this.owner = parent;
    }

    @Override
    public void setObject(Object value) {
        super.setObject(value);
        this.owner.refreshSubject();
    }
}
