package lib.util;

/**
 * A mutable reference, e.g. for a value a lambda sets and its caller reads back.
 */
public class Ref {

    private Object value;

    public Object get() {
        return value;
    }

    public void set(Object value) {
        this.value = value;
    }
}
