package lib.util;

/**
 * Writes into another value and puts a default in place of null, e.g. a column copied from a
 * looked-up record into a form field, where a missing value leaves the default.
 */
public class DefaultedValue extends FieldValue {

    private final Object defaultValue;

    public DefaultedValue(ValueSource field) {
        this(field, null);
    }

    public DefaultedValue(ValueSource field, Object defaultValue) {
        super(field);
        this.defaultValue = defaultValue;
    }

    @Override
    public void setObject(Object value) {
        super.setObject(value == null ? defaultValue : value);
    }
}
