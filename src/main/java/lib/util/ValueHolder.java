package lib.util;

/**
 * A value kept in memory and read and written as an Object: the model behind a hidden or
 * computed field of a form, bound to a column like any input field. Subclasses react to a new
 * value by overriding setObject or the onValueChanged hook.
 */
public class ValueHolder implements ValueSource {

    private Object value;

    public ValueHolder() {
    }

    public ValueHolder(Object value) {
        this.value = value;
    }

    @Override
    public Object getObject() {
        return value;
    }

    /** Stores the value, then calls onValueChanged with it. */
    @Override
    public void setObject(Object value) {
        this.value = value;
        onValueChanged(value);
    }

    /** Hook called after each store. */
    protected void onValueChanged(Object value) {
    }
}
