package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * Base of the INF_ report procedures that list the rows of one query. The subclass builds the SQL
 * with {@link #where} (a condition for each criterion that is not null, its value as a parameter)
 * and runs it with {@link #open}; each row copies the columns of the row type that the query has
 * by name, then {@link #fill} sets the rest. After {@link #group}, consecutive rows equal in the
 * key columns of the query are one row, that adds up the sum columns, as the engine has no GROUP BY.
 */
public abstract class ReportListing extends Procedure
{
    private PreparedStatement statement;
    private ResultSet rows;
    private boolean more;
    private String[] keys = {}, sums = {};
    private Object[] last;
    protected final List<Object> values = new ArrayList<>();

    /** The criterion at index of the call's array, or null when the array is null or shorter. */
    protected static Object criterion(XArray criteria, int index)
    {
        return criteria == null || index >= criteria.size() ? null : criteria.get(index);
    }

    /** rate percent of amount, at the amount's scale and at least in cents; null when either is null. */
    protected static BigDecimal percent(BigDecimal amount, BigDecimal rate)
    {
        return amount == null || rate == null ? null
            : amount.multiply(rate).divide(Amounts.HUNDRED, Math.max(2, amount.scale()), RoundingMode.HALF_UP);
    }

    /**
     * Whether code passes the classification filter of a report (TypeFilter's codes, "A,B"): with
     * include it has one of those types in table (ARTTIPOS, CLITIPOS, PROTIPOS), else none of them.
     * No codes let every code pass.
     */
    protected static boolean typesPass(ExistenceChecker types, String table, String column, Object code, boolean include, String codes)
        throws SQLException
    {
        if (codes == null || codes.isEmpty())
            return true;
        XArray list = new XArray();
        list.addAll(java.util.Arrays.asList(codes.split(",")));
        return types.checkExists(table, column, code, false, list) == include;
    }

    /** Appends " WHERE condition" (or " AND condition") and keeps value when value is not null. */
    protected StringBuilder where(StringBuilder sql, String condition, Object value)
    {
        if (value != null) {
            sql.append(sql.indexOf(" WHERE ") < 0 ? " WHERE " : " AND ").append(condition);
            values.add(value);
        }
        return sql;
    }

    /** Rows equal in the keys (columns of the query) are one row that adds up the sums (of the row). */
    protected void group(String[] keys, String... sums)
    {
        this.keys = keys;
        this.sums = sums;
    }

    /** Runs sql with the values kept and makes type the return type. */
    protected void open(SQLRowType type, CharSequence sql) throws SQLException
    {
        closeQuietly(statement);
        statement = prepare(sql.toString());
        for (int i = 0; i < values.size(); i++)
            statement.setObject(i + 1, values.get(i));
        values.clear();
        rows = statement.executeQuery();
        more = rows.next();
        setRowType(type);
    }

    /** Sets the columns of row that the query does not give, from the current row of rs; false leaves the row out. */
    protected boolean fill(SQLRow row, ResultSet rs) throws SQLException
    {
        return true;
    }

    /** The value of the key column of group() that rows with the same one share. */
    protected Object key(ResultSet rs, String column) throws SQLException
    {
        return rs.getObject(column);
    }

    @Override
    public SQLRow nextRow() throws SQLException
    {
        while (more) {
            SQLRow row = read();
            while ((more = rows.next()) && keys.length > 0 && sameKeys()) {
                SQLRow next = read();
                for (int i = 0; next != null && i < sums.length; i++)
                    if (next.get(sums[i]) != null)
                        row = add(row, next, sums[i]);
            }
            if (row != null)
                return row;
        }
        return null;
    }

    /** row (the first of its group, or next when that was left out) with next's column added. */
    private SQLRow add(SQLRow row, SQLRow next, String column)
    {
        if (row == null)
            return next;
        if (row != next)
            row.add(column, new BigDecimal(next.get(column).toString()));
        return row;
    }

    private SQLRow read() throws SQLException
    {
        last = new Object[keys.length];
        for (int i = 0; i < keys.length; i++)
            last[i] = key(rows, keys[i]);
        SQLRow row = newRow();
        row.set(rows);
        return fill(row, rows) ? row : null;
    }

    private boolean sameKeys() throws SQLException
    {
        for (int i = 0; i < keys.length; i++)
            if (!sameValue(last[i], key(rows, keys[i])))
                return false;
        return true;
    }

    @Override
    public void close()
    {
        closeQuietly(statement);
        statement = null;
    }
}
