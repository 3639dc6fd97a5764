package lib.util;

/**
 * A value read and written as an Object: fields, holders and lambdas that supply one.
 */
@FunctionalInterface
public interface ValueSource {

    Object getObject();

    default void setObject(Object value) {
        throw new UnsupportedOperationException();
    }
}
