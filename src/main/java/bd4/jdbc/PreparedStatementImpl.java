/*
 * Runs one SQL text repeatedly through the connection's Session: the first execute passes cursor 0
 * with the SQL and the current parameters, and the cursor number from the reply is kept and passed
 * on later runs. Parameters are set by index into an array that grows as needed and is sent as it
 * stands on every execution, with no clearing between runs. executeQuery and executeUpdate both go
 * through execute and the base setResult, and close releases the cursor on the session before the
 * base close.
 */
package bd4.jdbc;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import lib.util.XDate;
import lib.util.XTime;

/**
 * Prepared statement: the SQL is parsed once on the server, on a cursor that stays open until the
 * statement is closed, and each execution sends the parameters (1-based, as set).
 */
final class PreparedStatementImpl extends StatementImpl implements PreparedStatement {

    /**
     * The SQL text is sent with every execution, not only the first, even once a cursor is open.
     */
    private final String sql;
    /**
     * Values by position, slot 0 for parameter 1; it starts empty and grows only up to the highest
     * index set, so unset positions below that are null and are sent as null.
     */
    private Object[] params = new Object[0];
    /** Server cursor of the parsed statement, 0 before the first execution. */
    private int cursor;

    /**
     * Nothing reaches the server here; the cursor number only arrives with the reply to the first
     * execute.
     */
    PreparedStatementImpl(EngineConnection connection, String sql) {
        super(connection);
        this.sql = sql;
    }

    @Override
    public boolean execute() throws SQLException {
        // The previous run's result is released before the new execution, so setResult never
        // replaces a result that is still open.
        closeResult();
        Session session = getSession();
        Session.Reply reply = session.execute(this.cursor, this.sql, this.params, 1);
        // Kept so the next run reuses this cursor and close knows which one to release; if execute
        // throws, the old value stays.
        this.cursor = reply.cursor;
        // True means a result set is available in resultSet, false that updateCount holds the
        // outcome; executeQuery and executeUpdate branch on exactly this.
        return setResult(reply, false);
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        // The error is raised only after the statement has already run on the server, so whatever
        // it did is not undone here.
        if (!execute()) {
            throw new SQLException("La sentencia no devuelve filas: " + this.sql);
        }
        return this.resultSet;
    }

    @Override
    public int executeUpdate() throws SQLException {
        // A statement that returned rows has its result closed at once and reports 0 rows changed,
        // instead of throwing as executeQuery does in the opposite case.
        if (execute()) {
            closeResult();
            return 0;
        }
        return this.updateCount;
    }

    @Override
    public void close() throws SQLException {
        if (isClosed()) {
            return;
        }
        // The cursor is taken and zeroed before any server call, so if closeResult or closeCursor
        // throws, no later call tries to release the same cursor again.
        int open = this.cursor;
        this.cursor = 0;
        try {
            // No server call is made when no execute ever returned a cursor, or when the
            // connection is already closed.
            if (open != 0 && !this.connection.isClosed()) {
                closeResult();
                getSession().closeCursor(open);
            }
        } finally {
            // In finally so the base close always runs, even when releasing the cursor throws.
            super.close();
        }
    }

    @Override
    public void setObject(int index, Object value) throws SQLException {
        // Indexes are 1-based as in JDBC; 0 or negative is rejected, and there is no upper bound
        // here.
        if (index < 1) {
            throw new SQLException("Parámetro erróneo: " + index);
        }
        if (index > this.params.length) {
            // Grows the array to exactly index slots, new ones null: setting parameter 3 first on
            // an empty array gives [null, null, value], and a later setObject(2, x) fills the
            // middle without resizing.
            this.params = Arrays.copyOf(this.params, index);
        }
        this.params[index - 1] = value;
    }

    @Override
    public void setNull(int index, int sqlType) throws SQLException {
        // The SQL type is ignored; a null parameter is sent as plain null.
        setObject(index, null);
    }

    @Override
    public void setString(int index, String value) throws SQLException {
        setObject(index, value);
    }

    @Override
    public void setInt(int index, int value) throws SQLException {
        // Primitives are boxed, so the session receives Integer, Long, Short or Boolean objects
        // from these typed setters.
        setObject(index, Integer.valueOf(value));
    }

    @Override
    public void setLong(int index, long value) throws SQLException {
        setObject(index, Long.valueOf(value));
    }

    @Override
    public void setShort(int index, short value) throws SQLException {
        setObject(index, Short.valueOf(value));
    }

    @Override
    public void setBigDecimal(int index, BigDecimal value) throws SQLException {
        setObject(index, value);
    }

    @Override
    public void setBoolean(int index, boolean value) throws SQLException {
        setObject(index, Boolean.valueOf(value));
    }

    @Override
    public void setBytes(int index, byte[] value) throws SQLException {
        setObject(index, value);
    }

    /** Dates travel as XDate. */
    @Override
    public void setDate(int index, java.sql.Date value) throws SQLException {
        // An XDate is kept as the same object, any other java.sql.Date is wrapped in a new XDate,
        // and null stays null.
        setObject(index, value == null || value instanceof XDate ? value : new XDate(value));
    }

    /** Times travel as XTime. */
    @Override
    public void setTime(int index, java.sql.Time value) throws SQLException {
        // Same rule as setDate: XTime values and null pass unchanged, any other Time gets a new
        // XTime.
        setObject(index, value == null || value instanceof XTime ? value : new XTime(value));
    }

    /**
     * With no clearParameters, a value once set stays in place for every later execution until it
     * is overwritten.
     */
    public void addBatch() throws SQLException { throw unsupported(); }
    public void clearParameters() throws SQLException { throw unsupported(); }
    public java.sql.ResultSetMetaData getMetaData() throws SQLException { throw unsupported(); }
    /** Only the number of parameters: the '?' of the statement outside quoted text. */
    public java.sql.ParameterMetaData getParameterMetaData() throws SQLException {
        // Counts '?' outside single- or double-quoted text; a quote ends only on the character
        // that opened it, so in SELECT 'a?"b', ? only the last ? counts, giving 1.
        int count = 0;
        char quote = 0;
        for (char c : sql.toCharArray()) {
            // Doubled quotes need no special case: '' closes and reopens the quote, so in 'it''s
            // ?' the ? stays inside quoted text.
            if (quote != 0) { if (c == quote) quote = 0; }
            else if (c == '\'' || c == '"') quote = c;
            else if (c == '?') count++;
        }
        final int parameters = count;
        // A dynamic proxy implementing ParameterMetaData alone: getParameterCount returns the
        // count taken when this method ran, and any other method, including toString or equals on
        // the proxy, goes to the same handler and throws the unsupported exception.
        return (java.sql.ParameterMetaData) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { java.sql.ParameterMetaData.class }, (proxy, method, args) -> {
                    if (method.getName().equals("getParameterCount")) return parameters;
                    throw unsupported();
                });
    }
    /**
     * The remaining setters throw for every input, so parameters can only be filled through the
     * typed setters above and setObject(int, Object).
     */
    public void setArray(int parameterIndex, java.sql.Array value) throws SQLException { throw unsupported(); }
    public void setAsciiStream(int parameterIndex, java.io.InputStream stream, int length) throws SQLException { throw unsupported(); }
    public void setAsciiStream(int parameterIndex, java.io.InputStream stream, long length) throws SQLException { throw unsupported(); }
    public void setAsciiStream(int parameterIndex, java.io.InputStream stream) throws SQLException { throw unsupported(); }
    public void setBinaryStream(int parameterIndex, java.io.InputStream stream, int length) throws SQLException { throw unsupported(); }
    public void setBinaryStream(int parameterIndex, java.io.InputStream stream, long length) throws SQLException { throw unsupported(); }
    public void setBinaryStream(int parameterIndex, java.io.InputStream stream) throws SQLException { throw unsupported(); }
    public void setBlob(int parameterIndex, java.io.InputStream stream, long length) throws SQLException { throw unsupported(); }
    public void setBlob(int parameterIndex, java.io.InputStream stream) throws SQLException { throw unsupported(); }
    public void setBlob(int parameterIndex, java.sql.Blob value) throws SQLException { throw unsupported(); }
    public void setByte(int parameterIndex, byte value) throws SQLException { throw unsupported(); }
    public void setCharacterStream(int parameterIndex, java.io.Reader reader, int length) throws SQLException { throw unsupported(); }
    public void setCharacterStream(int parameterIndex, java.io.Reader reader, long length) throws SQLException { throw unsupported(); }
    public void setCharacterStream(int parameterIndex, java.io.Reader reader) throws SQLException { throw unsupported(); }
    public void setClob(int parameterIndex, java.io.Reader reader, long length) throws SQLException { throw unsupported(); }
    public void setClob(int parameterIndex, java.io.Reader reader) throws SQLException { throw unsupported(); }
    public void setClob(int parameterIndex, java.sql.Clob value) throws SQLException { throw unsupported(); }
    public void setDate(int parameterIndex, java.sql.Date value, java.util.Calendar cal) throws SQLException { throw unsupported(); }
    public void setDouble(int parameterIndex, double value) throws SQLException { throw unsupported(); }
    public void setFloat(int parameterIndex, float value) throws SQLException { throw unsupported(); }
    public void setNCharacterStream(int parameterIndex, java.io.Reader reader, long length) throws SQLException { throw unsupported(); }
    public void setNCharacterStream(int parameterIndex, java.io.Reader reader) throws SQLException { throw unsupported(); }
    public void setNClob(int parameterIndex, java.io.Reader reader, long length) throws SQLException { throw unsupported(); }
    public void setNClob(int parameterIndex, java.io.Reader reader) throws SQLException { throw unsupported(); }
    public void setNClob(int parameterIndex, java.sql.NClob value) throws SQLException { throw unsupported(); }
    public void setNString(int parameterIndex, String value) throws SQLException { throw unsupported(); }
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException { throw unsupported(); }
    /**
     * setObject with a target type or scale throws, so no conversion is asked for on the way in;
     * only the two-argument form takes arbitrary objects.
     */
    public void setObject(int parameterIndex, Object value, int targetSqlType, int scaleOrLength) throws SQLException { throw unsupported(); }
    public void setObject(int parameterIndex, Object value, int scaleOrLength) throws SQLException { throw unsupported(); }
    public void setRef(int parameterIndex, java.sql.Ref value) throws SQLException { throw unsupported(); }
    public void setRowId(int parameterIndex, java.sql.RowId value) throws SQLException { throw unsupported(); }
    public void setSQLXML(int parameterIndex, java.sql.SQLXML value) throws SQLException { throw unsupported(); }
    public void setTime(int parameterIndex, java.sql.Time value, java.util.Calendar cal) throws SQLException { throw unsupported(); }
    public void setTimestamp(int parameterIndex, java.sql.Timestamp value, java.util.Calendar cal) throws SQLException { throw unsupported(); }
    /**
     * Timestamps are refused in both forms, unlike dates and times, which are converted to XDate
     * and XTime above.
     */
    public void setTimestamp(int parameterIndex, java.sql.Timestamp value) throws SQLException { throw unsupported(); }
    public void setURL(int parameterIndex, java.net.URL value) throws SQLException { throw unsupported(); }
    public void setUnicodeStream(int parameterIndex, java.io.InputStream stream, int length) throws SQLException { throw unsupported(); }
}
