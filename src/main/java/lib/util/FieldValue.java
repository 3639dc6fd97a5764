package lib.util;

/**
 * Reads and writes another value: a binding of its own over a shared field, so that several
 * rows or lookups can each hold one binding to the same field. A lookup that gives nothing leaves
 * what another gave: a customer's own format, else its series'.
 */
public class FieldValue implements ValueSource {

    private final ValueSource field;

    public FieldValue(ValueSource field) {
        this.field = field;
    }

    /** The value written to. */
    public ValueSource getField() {
        return field;
    }

    @Override
    public Object getObject() {
        return field.getObject();
    }

    @Override
    public void setObject(Object value) {
        if (value != null) field.setObject(value);
    }
}
