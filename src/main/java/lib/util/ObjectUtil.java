package lib.util;

import java.math.BigDecimal;

/**
 * Null-safe equality of field and column values.
 */
public final class ObjectUtil {

    private ObjectUtil() {
    }

    /**
     * Two nulls are equal. Two BigDecimals are equal when their values are, whatever their scale
     * (0.00 equals 0), since amounts come back from fields and columns with different scales. A
     * number equals its text (7 and "7"), since a field's number is compared with a column read as text.
     */
    public static boolean equal(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof Number && b instanceof String || a instanceof String && b instanceof Number) {
            return a.toString().equals(b.toString());
        }
        return a.equals(b);
    }
}
