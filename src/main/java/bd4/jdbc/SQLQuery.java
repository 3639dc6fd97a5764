package bd4.jdbc;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.Errors;
import lib.util.XDate;
import lib.util.XTime;

/**
 * A look-ahead cursor over one SQL text. Parameters are set with {@link #set(int, Object)}
 * (1-based) and kept between runs; {@link #run()} executes the query and stands on the first row.
 * The current row is read before advancing: {@link #hasNext()} tells whether a current row exists
 * and {@link #next()} moves to the following one; {@link #hasNext2()} and {@link #get2(String)}
 * look at the row after the current one. Columns are read by name or by 1-based index.
 * No call lets an SQLException through: it is rethrown unchecked.
 */
public class SQLQuery implements AutoCloseable {
    private final PreparedStatement statement;
    private final ArrayList<Object> parameters = new ArrayList<>();
    private ResultSet resultSet;
    private SQLRowType columns;
    private Object[] row;
    private Object[] nextRow;
    private boolean nextRowRead;

    public SQLQuery(Connection connection, String sql) {
        try {
            this.statement = connection.prepareStatement(sql);
        } catch (SQLException e) {
            throw Errors.unchecked(e);
        }
    }

    public void set(int index, Object value) {
        while (parameters.size() < index) parameters.add(null);
        parameters.set(index - 1, value);
    }

    public void setFetchSize(int rows) {
        try {
            statement.setFetchSize(rows);
        } catch (SQLException e) {
            throw Errors.unchecked(e);
        }
    }

    /** Executes the query with the current parameters and stands on its first row. */
    public void run() {
        try {
            closeResult();
            nextRow = null;
            nextRowRead = false;
            for (int i = 0; i < parameters.size(); i++) statement.setObject(i + 1, parameters.get(i));
            resultSet = statement.executeQuery();
            if (columns == null) {
                ResultSetMetaData md = resultSet.getMetaData();
                SQLRowType t = new SQLRowType();
                for (int i = 1, n = md.getColumnCount(); i <= n; i++) t.add(md.getColumnLabel(i), md.getColumnType(i));
                columns = t;
            }
            row = read();
        } catch (SQLException e) {
            throw Errors.unchecked(e);
        }
    }

    /** Executes the call with the current parameters without reading rows: the preparing pass of a
     * procedure run in passes, whose next run on this query lists what that pass prepared. */
    public void execute() {
        try {
            closeResult();
            row = null;
            for (int i = 0; i < parameters.size(); i++) statement.setObject(i + 1, parameters.get(i));
            statement.execute();
        } catch (SQLException e) {
            throw Errors.unchecked(e);
        }
    }

    /** Whether a current row exists. */
    public boolean hasNext() {
        return row != null;
    }

    public void next() {
        if (nextRowRead) {
            row = nextRow;
            nextRow = null;
            nextRowRead = false;
        } else if (row != null) {
            row = read();
        }
    }

    /** Whether a row follows the current one. */
    public boolean hasNext2() {
        if (row == null) return false;
        if (!nextRowRead) {
            nextRow = read();
            nextRowRead = true;
        }
        return nextRow != null;
    }

    /** A column of the row after the current one. */
    public Object get2(String column) {
        if (!hasNext2()) throw new IllegalStateException("No hay fila siguiente");
        return nextRow[id(column) - 1];
    }

    public int getColumnCount() {
        return columns().getColumnCount();
    }

    public String getColumnName(int column) {
        return columns().getName(column);
    }

    public Object get(int column) {
        return current()[column - 1];
    }

    public Object get(String column) {
        return current()[id(column) - 1];
    }

    public String getString(int column) {
        return SQLRow.asString(get(column));
    }

    public String getString(String column) {
        return SQLRow.asString(get(column));
    }

    public BigDecimal getBigDecimal(int column) {
        return SQLRow.asBigDecimal(get(column));
    }

    public BigDecimal getBigDecimal(String column) {
        return SQLRow.asBigDecimal(get(column));
    }

    public Integer getInteger(String column) {
        return SQLRow.asInteger(get(column));
    }

    public int getInt(String column) {
        Integer v = SQLRow.asInteger(get(column));
        return v == null ? 0 : v;
    }

    public boolean getBoolean(int column) {
        return SQLRow.asBoolean(get(column));
    }

    public boolean getBoolean(String column) {
        return SQLRow.asBoolean(get(column));
    }

    public XDate getDate(String column) {
        return XDate.get(get(column));
    }

    public XTime getTime(String column) {
        return XTime.get(get(column));
    }

    /** First character of the column, or a blank for null or empty text. */
    public char getChar(String column) {
        String s = getString(column);
        return s == null || s.isEmpty() ? ' ' : s.charAt(0);
    }

    public byte[] getBytes(String column) {
        return (byte[]) get(column);
    }

    @Override
    public void close() {
        try {
            closeResult();
            statement.close();
        } catch (SQLException e) {
            throw Errors.unchecked(e);
        }
    }

    private Object[] read() {
        try {
            if (resultSet == null) return null;
            if (!resultSet.next()) {
                closeResult();
                return null;
            }
            Object[] ret = new Object[columns.getColumnCount()];
            for (int i = 0; i < ret.length; i++) ret[i] = resultSet.getObject(i + 1);
            return ret;
        } catch (SQLException e) {
            throw Errors.unchecked(e);
        }
    }

    private void closeResult() throws SQLException {
        if (resultSet != null) {
            ResultSet rs = resultSet;
            resultSet = null;
            rs.close();
        }
    }

    private Object[] current() {
        if (row == null) throw new IllegalStateException("No hay fila actual");
        return row;
    }

    private SQLRowType columns() {
        if (columns == null) throw new IllegalStateException("La consulta no se ha ejecutado");
        return columns;
    }

    private int id(String column) {
        int id = columns().getId(column);
        if (id == 0) throw new IllegalArgumentException("Columna no encontrada: " + column);
        return id;
    }
}
