/*
 * Holds procedure arguments and rows as plain objects by position and converts an element when it
 * is read. Each typed getter passes null and values already of its type straight through, converts
 * other numbers, and parses the text of anything else.
 */
package lib.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Untyped 0-based list used as the argument and row vector of procedures, with typed getters.
 */
public class XArray extends ArrayList {

    public XArray() {
    }

    public XArray(int capacity) {
        super(capacity);
    }

    public XArray(Collection<?> values) {
        super(values);
    }

    public static XArray valueOf(Object... values) {
        XArray ret = new XArray(values.length);
        for (Object v : values) {
            ret.add(v);
        }
        return ret;
    }

    public String getString(int index) {
        Object v = get(index);
        return v == null ? null : v.toString();
    }

    public Integer getInteger(int index) {
        Object v = get(index);
        if (v == null || v instanceof Integer) {
            return (Integer) v;
        }
        if (v instanceof Number) {
            // intValue drops any fraction, so 3.9 becomes 3; text that is not a whole number
            // throws NumberFormatException.
            return ((Number) v).intValue();
        }
        return Integer.valueOf(v.toString().trim());
    }

    public BigDecimal getBigDecimal(int index) {
        Object v = get(index);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            // Going through toString keeps the digits as printed, so a Double 0.1 gives 0.1 rather
            // than its binary expansion.
            return new BigDecimal(v.toString());
        }
        return new BigDecimal(v.toString().trim());
    }

    public Boolean getBoolean(int index) {
        Object v = get(index);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        // Only "true", "S" (in any case) and "1" count as true; any other text, such as "N" or
        // "0", is false.
        return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("S") || s.equals("1");
    }

    public XDate getDate(int index) {
        return XDate.get(get(index));
    }

    public XTime getTime(int index) {
        return XTime.get(get(index));
    }

    /**
     * A plain cast, so the element must already be an XArray or null.
     */
    public XArray getArray(int index) {
        return (XArray) get(index);
    }

    public XMap getMap(int index) {
        return (XMap) get(index);
    }
}
