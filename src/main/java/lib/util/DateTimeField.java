package lib.util;

/**
 * A field that holds a date or a time of day. Such fields are kept with a row but are not filled
 * as the dependents of a lookup.
 */
public interface DateTimeField extends ValueSource {
}
