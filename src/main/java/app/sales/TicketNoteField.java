package app.sales;

import lib.util.ObjectField;

class TicketNoteField extends ObjectField {

    final TicketMailPanel owner;

    /**
     * Holds the panel so every stored value, null included, rebuilds its subject.
     */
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
