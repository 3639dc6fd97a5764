/*
 * Every JDBC object here is a `java.lang.reflect.Proxy`, made by one helper that routes each call
 * by method name to a small `Handler` lambda. A connection hands out prepared statements, a
 * statement gathers its parameters and turns the table from `rows` into a result set, and a result
 * set walks that table. Tests change the shared fields `rows`, `updateCount` and `autoCommit`
 * between calls, and then read `log`. Any method a handler does not name returns null, or false or
 * 0 for a primitive result.
 */
package bd4.jdbc;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;

/**
 * Test helper: a java.sql.Connection over fixed in-memory rows. A query is answered by
 * {@link #rows}, given the SQL and its parameters, as a header of column labels followed by the
 * rows; every execution is written to {@link #log} as "SQL [parameters]", and updates report
 * {@link #updateCount} rows.
 */
final class FakeDb {
    final List<String> log = new ArrayList<>();
    /**
     * By default a query gives a header with no columns and no data rows, so the first `next` is
     * false.
     */
    BiFunction<String, List<Object>, Object[][]> rows = (sql, params) -> new Object[][] {{}};
    /**
     * Tests set this to 0 to make every update report that no row was touched.
     */
    int updateCount = 1;
    boolean autoCommit = true;

    Connection connection() {
        return proxy(Connection.class, (name, args) -> {
            switch (name) {
                case "prepareStatement": return statement((String) args[0]);
                case "getAutoCommit": return autoCommit;
                case "setAutoCommit": autoCommit = (Boolean) args[0]; return null;
                // COMMIT and ROLLBACK entries are added to the same log as the statements, so the
                // log records the order in which they happen.
                case "commit": case "rollback": log.add(name.toUpperCase()); return null;
                // Every call on this metadata returns the string DBA.
                case "getMetaData": return proxy(java.sql.DatabaseMetaData.class, (n, a) -> "DBA");
                default: return null;
            }
        });
    }

    private Object statement(String sql) throws SQLException {
        // Any SQL that starts with BAD fails when it is prepared, not when it is executed.
        if (sql.startsWith("BAD")) throw new SQLException("Sintaxis incorrecta: " + sql);
        // Each statement keeps its own parameter list, so values set before one execution are
        // still there at the next.
        List<Object> params = new ArrayList<>();
        return proxy(java.sql.PreparedStatement.class, (name, args) -> {
            switch (name) {
                case "setObject":
                    int i = (Integer) args[0];
                    while (params.size() < i) params.add(null);
                    params.set(i - 1, args[1]);
                    return null;
                case "executeQuery":
                    // A log entry is the SQL followed by the list's text, such as `UPDATE
                    // ARTICULOS SET PVP=? WHERE CODIGO=? [9.99, 2]`.
                    log.add(sql + " " + params);
                    return resultSet(rows.apply(sql, params));
                case "executeUpdate":
                    log.add(sql + " " + params);
                    return updateCount;
                case "getParameterMetaData":
                    // This counts the `?` marks by how much the length shrinks when they are
                    // removed; `CODIGO=? AND LINEA=?` gives 2.
                    int count = sql.length() - sql.replace("?", "").length();
                    return proxy(java.sql.ParameterMetaData.class, (n, a) -> count);
                default: return null;
            }
        });
    }

    private static Object resultSet(Object[][] table) {
        // Row 0 of the table holds the labels, and the data rows start at index 1.
        Object[] labels = table[0];
        // The cursor is a one-element array so that the lambda can change it. It starts on the
        // header, so the first `next` moves to row 1.
        int[] at = {0};
        Object meta = proxy(java.sql.ResultSetMetaData.class, (name, args) -> {
            switch (name) {
                case "getColumnCount": return labels.length;
                // A column's type is taken from its value in the first data row. With no data rows
                // it is `typeOf(null)`, which is OTHER.
                case "getColumnType": return typeOf(table.length > 1 ? table[1][(Integer) args[0] - 1] : null);
                // Any other metadata call, such as a column name or label, returns the label of
                // the 1-based column given in args[0].
                default: return labels[(Integer) args[0] - 1];
            }
        });
        return proxy(java.sql.ResultSet.class, (name, args) -> {
            switch (name) {
                // The cursor is incremented first. With a header and three rows, `next` is true
                // three times and false when the cursor reaches 4.
                case "next": return ++at[0] < table.length;
                case "getMetaData": return meta;
                case "getObject":
                    // A string argument is matched exactly against the labels and then made
                    // 1-based, the same as a numeric index.
                    int col = args[0] instanceof Integer ? (Integer) args[0] : Arrays.asList(labels).indexOf(args[0]) + 1;
                    return table[at[0]][col - 1];
                default: return null;
            }
        });
    }

    private static int typeOf(Object v) {
        return v instanceof Integer ? Types.INTEGER : v instanceof BigDecimal ? Types.DECIMAL
            : v instanceof Boolean ? Types.BIT : v instanceof String ? Types.CHAR : Types.OTHER;
    }

    interface Handler {
        Object call(String method, Object[] args) throws Exception;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Handler handler) {
        return (T) Proxy.newProxyInstance(FakeDb.class.getClassLoader(), new Class<?>[] {type},
            (p, m, a) -> {
                // `toString`, `hashCode` and `equals` are answered here, so every proxy can be
                // printed and compared by identity without its handler knowing about them.
                Object ret = m.getName().equals("toString") ? type.getSimpleName()
                    : m.getName().equals("hashCode") ? System.identityHashCode(p)
                    : m.getName().equals("equals") ? p == a[0] : handler.call(m.getName(), a);
                Class<?> rt = m.getReturnType();
                // A null returned for a primitive result is turned into false for boolean and
                // Integer 0 for the other types, so unhandled calls such as `wasNull` do not fail
                // when the null is unboxed.
                return ret != null || !rt.isPrimitive() || rt == void.class ? ret : rt == boolean.class ? false : 0;
            });
    }
}
