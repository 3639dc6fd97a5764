package bd4.jdbc;

import app.sales.JdbcTypes;

import java.sql.Types;
import java.util.ArrayList;

/**
 * Column list of a {@link SQLRow}: names, java.sql.Types codes and default values, in order.
 * Columns are numbered from 1. A name may be alias-qualified ("F.NOMBRE"); it is then also found
 * by its bare name, and a bare name by a qualified one.
 */
public class SQLRowType {
    private final ArrayList<String> names = new ArrayList<>();
    private final ArrayList<Integer> types = new ArrayList<>();
    private final ArrayList<Object> defaults = new ArrayList<>();

    public void add(String name) {
        add(name, java.sql.Types.OTHER, null);
    }

    public void add(String name, int sqlType) {
        add(name, sqlType, null);
    }

    public void add(String name, int sqlType, Object defaultValue) {
        names.add(name);
        types.add(sqlType);
        defaults.add(defaultValue);
    }

    public int getColumnCount() {
        return names.size();
    }

    public String getName(int column) {
        return names.get(column - 1);
    }

    public int getType(int column) {
        return types.get(column - 1);
    }

    Object getDefault(int column) {
        return defaults.get(column - 1);
    }

    /** 1-based position of the column, or 0 if the type has no such column. */
    public int getId(String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) return i + 1;
        }
        String bare = bareName(name);
        for (int i = 0; i < names.size(); i++) {
            if (bareName(names.get(i)).equalsIgnoreCase(bare)) return i + 1;
        }
        return 0;
    }

    public boolean contains(String name) {
        return getId(name) > 0;
    }

    /** Column names separated by commas, as a SELECT list. */
    public String enumColumns() {
        return String.join(",", names);
    }

    public boolean hasBlobs() {
        return types.contains(java.sql.Types.BLOB);
    }

    /** The engine's type codes ({@link JdbcTypes}) of the columns, 0-based; BOOLEAN is the engine's BIT. */
    public int[] getArray() {
        int[] ret = new int[types.size()];
        for (int i = 0; i < ret.length; i++) ret[i] = JdbcTypes.toInternalType(types.get(i) == Types.BOOLEAN ? Types.BIT : types.get(i));
        return ret;
    }

    private static String bareName(String name) {
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
