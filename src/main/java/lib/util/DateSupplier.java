package lib.util;

/**
 * Supplies a date on demand, e.g. XDate.CURRENT as a field's default value.
 */
@FunctionalInterface
public interface DateSupplier extends ValueSource {

    XDate getDate();

    @Override
    default Object getObject() {
        return getDate();
    }
}
