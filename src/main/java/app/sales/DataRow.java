package app.sales;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import lib.util.ValueHolder;
import lib.util.ValueSource;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * A row of named columns, in order. Each column reads and writes its value through a field: an
 * input field of a window bound to it, or a holder of its own. Reading a column reads its field,
 * and setting a column sets its field, so a row loaded from a record fills the window. Columns
 * are numbered from 1 in the order added, as the columns of a result set.
 */
public class DataRow {

    private final ArrayList<String> names = new ArrayList<>();
    private final ArrayList<ValueSource> fields = new ArrayList<>();

    /** A row with the given columns, each holding null. */
    public DataRow(String... names) {
        for (String name : names)
            addColumn(name);
    }

    /** A row with the columns named in the list, each holding null. */
    public DataRow(Collection<String> names) {
        for (String name : names)
            addColumn(name);
    }

    /** A copy of a row: the same columns, each with a holder of its own that keeps the value. */
    public DataRow(DataRow row) {
        for (int i = 1; i <= row.size(); i++) {
            names.add(row.getColumnName(i));
            fields.add(new ValueHolder(row.getValue(i)));
        }
    }

    /** A row of a code: CODIGO bound to the field. */
    public DataRow(ValueSource code) {
        bind("CODIGO", code);
    }

    /** A row of a code and its name: CODIGO and NOMBRE bound to the fields. */
    public DataRow(ValueSource code, ValueSource name) {
        bind("CODIGO", code);
        bind("NOMBRE", name);
    }

    /** The values of the row by column name, in the order of the columns. */
    public XMap toMap() {
        XMap map = new XMap();
        for (int i = 1; i <= size(); i++)
            map.put(getColumnName(i), getValue(i));
        return map;
    }

    /** A new row with the same columns, each holding null. */
    public DataRow createRow() {
        return new DataRow(names.toArray(new String[0]));
    }

    /** Sets the columns from the current row of a result set, by column label. */
    public void load(ResultSet set) throws SQLException {
        ResultSetMetaData meta = set.getMetaData();
        for (int i = 1; i <= meta.getColumnCount(); i++)
            set(meta.getColumnLabel(i), set.getObject(i));
    }

    /** Adds a column that holds its own value; a column the row has already stays as it is. */
    public void addColumn(String name) {
        if (indexOf(name) == 0)
            bind(name, new ValueHolder());
    }

    /** Binds a column to a field, adding the column when the row has none of that name. */
    public void bind(String name, ValueSource field) {
        int index = indexOf(name);
        if (index == 0) {
            names.add(name);
            fields.add(field);
        } else {
            fields.set(index - 1, field);
        }
    }

    public int size() {
        return names.size();
    }

    /** Position of the column, from 1, or 0 when the row has none of that name. */
    public int indexOf(String name) {
        return names.indexOf(name) + 1;
    }

    /** Number of columns of that name: 1 when the row has it, else 0. */
    public int count(String name) {
        return indexOf(name) == 0 ? 0 : 1;
    }

    /** The names of all the columns, comma separated, in order. */
    public String keyFields() {
        return getOtherNames(new String[0]);
    }

    public String getColumnName(int index) {
        return names.get(index - 1);
    }

    /** Field of the column, or null when the row has none of that name. */
    public ValueSource getField(String name) {
        int index = indexOf(name);
        return index == 0 ? null : fields.get(index - 1);
    }

    public ValueSource getField(int index) {
        return fields.get(index - 1);
    }

    public boolean isFieldOfType(String name, Class<?> type) {
        return type.isInstance(getField(name));
    }

    /** Value of the column at the position. */
    public Object getValue(int index) {
        return getField(index).getObject();
    }

    /** Value of the column, or null when the row has none of that name. */
    public Object getValue(String name) {
        ValueSource field = getField(name);
        return field == null ? null : field.getObject();
    }

    public void set(int index, Object value) {
        getField(index).setObject(value);
    }

    /** Sets the column, adding it when the row has none of that name. */
    public void set(String name, Object value) {
        ValueSource field = getField(name);
        if (field == null)
            bind(name, new ValueHolder(value));
        else
            field.setObject(value);
    }

    public boolean isNull(String name) {
        return getValue(name) == null;
    }

    public String getString(String name) {
        Object value = getValue(name);
        return value == null ? null : value.toString();
    }

    /** The first character of the column's text, a space when it is null or empty. */
    public char getChar(String name) {
        String s = getString(name);
        return s == null || s.isEmpty() ? ' ' : s.charAt(0);
    }

    /** Length of the column's text, 0 when it is null. */
    public int length(String name) {
        String value = getString(name);
        return value == null ? 0 : value.length();
    }

    public Integer getInteger(String name) {
        Object value = getValue(name);
        if (value == null || value instanceof Integer)
            return (Integer) value;
        if (value instanceof Number)
            return ((Number) value).intValue();
        return Integer.valueOf(value.toString().trim());
    }

    /** The column as an int, 0 when it is null. */
    public int getInt(String name) {
        Integer value = getInteger(name);
        return value == null ? 0 : value;
    }

    public BigDecimal getDecimal(String name) {
        Object value = getValue(name);
        if (value == null || value instanceof BigDecimal)
            return (BigDecimal) value;
        return new BigDecimal(value.toString().trim());
    }

    /** The column as a list: a list keeps its items, another value makes a list of one; null stays null. */
    public XArray getList(String name) {
        Object value = getValue(name);
        if (value == null || value instanceof XArray)
            return (XArray) value;
        XArray list = new XArray();
        if (value instanceof Collection<?> items)
            list.addAll(items);
        else
            list.add(value);
        return list;
    }

    public XDate getDate(String name) {
        return XDate.get(getValue(name));
    }

    public byte[] getBytes(String name) {
        return (byte[]) getValue(name);
    }

    /** True only for Boolean.TRUE; null reads as false. */
    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(getValue(name));
    }

    /** Sets every column to null. */
    public void clear() {
        for (ValueSource field : fields)
            field.setObject(null);
    }

    /** Sets each column of this row that the other row has to the other row's value. */
    public void copyFrom(DataRow row) {
        for (int i = 1; i <= size(); i++) {
            int index = row.indexOf(getColumnName(i));
            if (index > 0)
                set(i, row.getValue(index));
        }
    }

    /** Sets every column of the other row into this one, adding the columns this row lacks. */
    public void putAll(DataRow row) {
        for (int i = 1; i <= row.size(); i++)
            set(row.getColumnName(i), row.getValue(i));
    }

    /** Whether the named columns hold equal values in both rows; amounts compare by value. */
    public boolean sameValues(DataRow row, String[] columns) {
        for (String name : columns)
            if (!equal(getValue(name), row.getValue(name)))
                return false;
        return true;
    }

    /** The names of the columns whose values differ from those of the other row, in order. */
    public List<String> getChangedColumns(DataRow row) {
        List<String> changed = new ArrayList<>();
        for (String name : names)
            if (!equal(getValue(name), row.getValue(name)))
                changed.add(name);
        return changed;
    }

    /** The names of the other columns, comma separated, in order. */
    public String getOtherNames(String[] columns) {
        List<String> excluded = Arrays.asList(columns);
        StringBuilder list = new StringBuilder();
        for (String name : names)
            if (!excluded.contains(name))
                list.append(list.length() == 0 ? "" : ",").append(name);
        return list.toString();
    }

    static boolean equal(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal)
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        return Objects.equals(a, b);
    }
}
