package lib.util;

/**
 * A value read and written as an Object: fields, holders and lambdas that supply one.
 */
@FunctionalInterface
public interface ValueSource {

    Object getObject();

    /** A lambda only supplies its value: a record written into a row leaves it as it is. */
    default void setObject(Object value) {
    }
}
