package bd4.jdbc;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import lib.util.Errors;
import lib.util.XDate;
import lib.util.XMap;
import lib.util.XTime;

/**
 * A row of values for a {@link SQLRowType}. Columns are read and written by name or by 1-based
 * index; a value set is converted to the column's type (a number to DECIMAL, INTEGER or BIT, a
 * date to DATE or TIME). A new row holds the type's defaults. Rows sort by their values, column
 * by column, nulls first.
 */
public class SQLRow implements RowData, Comparable<SQLRow> {
    private final SQLRowType type;
    private final Object[] values;

    public SQLRow(SQLRowType type) {
        this.type = type;
        this.values = new Object[type.getColumnCount()];
        setDefaults();
    }

    public SQLRow(SQLRow row) {
        this.type = row.type;
        this.values = row.values.clone();
    }

    public SQLRowType getType() {
        return type;
    }

    // ---------------------------------------------------------------- setters

    public void set(int column, Object value) {
        values[column - 1] = convert(value, type.getType(column));
    }

    public void set(String column, Object value) {
        set(id(column), value);
    }

    /** Copies the column of the same name from the current row of rs. */
    public void set(String column, ResultSet rs) {
        set(column, rs, column);
    }

    /** Copies sourceColumn of rs's current row; a qualified name ("C.NOMBRE") also finds the bare label. */
    public void set(String column, ResultSet rs, String sourceColumn) {
        try {
            ResultSetMetaData md = rs.getMetaData();
            SQLRowType labels = new SQLRowType();
            for (int i = 1, n = md.getColumnCount(); i <= n; i++) labels.add(md.getColumnLabel(i));
            int id = labels.getId(sourceColumn);
            set(column, id > 0 ? rs.getObject(id) : rs.getObject(sourceColumn));
        } catch (SQLException e) {
            throw Errors.unchecked(e);
        }
    }

    public void set(String column, SQLQuery query) {
        set(column, query.get(column));
    }

    public void set(String column, SQLQuery query, String sourceColumn) {
        set(column, query.get(sourceColumn));
    }

    public void set(String column, SQLRow row) {
        set(column, row.get(column));
    }

    public void set(String column, SQLRow row, String sourceColumn) {
        set(column, row.get(sourceColumn));
    }

    /** Copies every column of rs's current row whose name this row has. */
    public void set(ResultSet rs) {
        try {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1, n = md.getColumnCount(); i <= n; i++) {
                int id = type.getId(md.getColumnLabel(i));
                if (id > 0) set(id, rs.getObject(i));
            }
        } catch (SQLException e) {
            throw Errors.unchecked(e);
        }
    }

    /** Copies every column of the query's current row whose name this row has. */
    public void set(SQLQuery query) {
        for (int i = 1, n = query.getColumnCount(); i <= n; i++) {
            int id = type.getId(query.getColumnName(i));
            if (id > 0) set(id, query.get(i));
        }
    }

    /** Copies every column of row whose name this row has. */
    public void set(SQLRow row) {
        for (int i = 1, n = row.type.getColumnCount(); i <= n; i++) {
            int id = type.getId(row.type.getName(i));
            if (id > 0) set(id, row.values[i - 1]);
        }
    }

    /** Copies every entry of map whose key names a column of this row. */
    public void set(XMap map) {
        for (Object o : map.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            int id = type.getId(String.valueOf(e.getKey()));
            if (id > 0) set(id, e.getValue());
        }
    }

    public void setNull(String column) {
        values[id(column) - 1] = null;
    }

    public void setNulls() {
        Arrays.fill(values, null);
    }

    public void setDefaults() {
        for (int i = 1; i <= values.length; i++) set(i, type.getDefault(i));
    }

    /** Adds value to the column; a null column counts as zero. */
    public void add(String column, BigDecimal value) {
        int id = id(column);
        BigDecimal old = asBigDecimal(values[id - 1]);
        set(id, old == null ? value : value == null ? old : old.add(value));
    }

    public void add(String column, int value) {
        int id = id(column);
        Object old = values[id - 1];
        if (old == null || old instanceof Integer) set(id, old == null ? value : (Integer) old + value);
        else set(id, asBigDecimal(old).add(BigDecimal.valueOf(value)));
    }

    // ---------------------------------------------------------------- getters

    public Object get(int column) {
        return values[column - 1];
    }

    public Object get(String column) {
        return values[id(column) - 1];
    }

    @Override
    public Object getObject(String column) {
        return get(column);
    }

    public boolean isNull(String column) {
        return get(column) == null;
    }

    public String getString(String column) {
        return asString(get(column));
    }

    public BigDecimal getBigDecimal(int column) {
        return asBigDecimal(get(column));
    }

    public BigDecimal getBigDecimal(String column) {
        return asBigDecimal(get(column));
    }

    public Integer getInteger(String column) {
        return asInteger(get(column));
    }

    public int getInt(String column) {
        Integer v = asInteger(get(column));
        return v == null ? 0 : v;
    }

    public boolean getBoolean(String column) {
        return asBoolean(get(column));
    }

    public XDate getDate(String column) {
        return XDate.get(get(column));
    }

    public XTime getTime(String column) {
        return XTime.get(get(column));
    }

    /** The values in column order (a copy). */
    public Object[] toArray() {
        return values.clone();
    }

    /** The values in column order (the row's own array). */
    public Object[] getArray() {
        return values;
    }

    /** Names of the columns whose values differ from those of row (same type). */
    public HashSet getDifferentColumns(SQLRow row) {
        HashSet<String> ret = new HashSet<>();
        for (int i = 1; i <= values.length; i++) {
            Object a = values[i - 1], b = row.get(type.getName(i));
            // A decimal is the same value whatever its scale (60 and 60.00).
            boolean same = a instanceof BigDecimal && b instanceof BigDecimal ? ((BigDecimal) a).compareTo((BigDecimal) b) == 0 : java.util.Objects.equals(a, b);
            if (!same) ret.add(type.getName(i));
        }
        return ret;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SQLRow && type == ((SQLRow) obj).type && Arrays.equals(values, ((SQLRow) obj).values);
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compareTo(SQLRow row) {
        for (int i = 0; i < values.length; i++) {
            Object a = values[i], b = row.values[i];
            int c = a == null ? (b == null ? 0 : -1) : b == null ? 1 : ((Comparable<Object>) a).compareTo(b);
            if (c != 0) return c;
        }
        return 0;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }

    private int id(String column) {
        int id = type.getId(column);
        if (id == 0) throw new IllegalArgumentException("Columna no encontrada: " + column);
        return id;
    }

    // ---------------------------------------------------------------- conversions

    static Object convert(Object v, int sqlType) {
        if (v == null) return null;
        switch (sqlType) {
            case Types.DECIMAL:
            case Types.NUMERIC:
                return v instanceof Number ? asBigDecimal(v) : v;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return v instanceof Number ? asInteger(v) : v;
            case Types.BIT:
            case Types.BOOLEAN:
                return v instanceof Number ? asBoolean(v) : v;
            case Types.DATE:
                return v instanceof java.util.Date ? XDate.get(v) : v;
            case Types.TIME:
                return v instanceof java.util.Date ? XTime.get(v) : v;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return v instanceof String s ? s.getBytes(java.nio.charset.StandardCharsets.UTF_8) : v;
            default:
                return v;
        }
    }

    static String asString(Object v) {
        return v == null ? null : v.toString();
    }

    static BigDecimal asBigDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) return (BigDecimal) v;
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        return new BigDecimal(v.toString().trim());
    }

    static Integer asInteger(Object v) {
        if (v == null || v instanceof Integer) return (Integer) v;
        if (v instanceof Number) return ((Number) v).intValue();
        return Integer.valueOf(v.toString().trim());
    }

    static boolean asBoolean(Object v) {
        if (v == null) return false;
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        String s = v.toString().trim();
        return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("S") || s.equals("1");
    }
}
