package lib.util;

/**
 * A fixed value bound into a row, e.g. the contact type "C" that completes a lookup key.
 * Writing to it leaves the constant in place.
 */
public class ConstantValue implements ValueSource {

    private final Object value;

    public ConstantValue(Object value) {
        this.value = value;
    }

    @Override
    public Object getObject() {
        return value;
    }

    @Override
    public void setObject(Object value) {
    }
}
