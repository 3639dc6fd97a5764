/*
 * Keeps parameters under String keys in insertion order. The typed getters wrap the value in a
 * one-element XArray, so numbers and booleans convert exactly as they do there.
 */
package lib.util;

import java.math.BigDecimal;
import java.util.LinkedHashMap;

/**
 * Untyped String-keyed map for report and procedure parameters, with typed getters.
 */
public class XMap extends LinkedHashMap {

    public XMap() {
    }

    @Override
    public Object put(Object key, Object value) {
        return super.put(key, value);
    }

    public Object get(String key) {
        return super.get(key);
    }

    public boolean isNull(String key) {
        // True both for a key that is absent and for a key mapped to null.
        return get(key) == null;
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }

    public Integer getInteger(String key) {
        // The Integer 7, the text " 7 " and the Double 7.0 all give 7.
        XArray a = XArray.valueOf(get(key));
        return a.getInteger(0);
    }

    public BigDecimal getBigDecimal(String key) {
        return XArray.valueOf(get(key)).getBigDecimal(0);
    }

    public Boolean getBoolean(String key) {
        return XArray.valueOf(get(key)).getBoolean(0);
    }

    public XDate getDate(String key) {
        return XDate.get(get(key));
    }

    public XTime getTime(String key) {
        return XTime.get(get(key));
    }
}
