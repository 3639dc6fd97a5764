/*
 * Reads the rows of one server reply forward, one at a time, and turns the engine's values into
 * the JDBC types that callers ask for. next() first takes the row that came with the statement's
 * reply, then asks the statement's session to fetch one more row per call until the reply is
 * marked done; close() frees the server cursor only when this result owns it and the connection is
 * still open. Every typed getter goes through getObject(int), which checks that the result is
 * open, that there is a current row and that the column is in range, and records wasNull; named
 * getters first resolve the name with findColumn. Columns describes the same reply, and is what
 * Procedure.selectRows and Procedure.useEntity read to build their row types. Scrolling, updating,
 * float, double, calendar and LOB access throw what StatementImpl.unsupported() returns.
 */
package bd4.jdbc;

import app.sales.JdbcTypes;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Timestamp;

import lib.util.XDate;
import lib.util.XTime;

/**
 * Rows of a statement, read forward from a server cursor one at a time. Values come as the engine
 * holds them (String, Integer, BigDecimal, XDate, XTime, byte[], Boolean) and the getters convert
 * them; columns are 1-based or named, case ignored.
 */
final class ResultSetImpl implements ResultSet, RowData {

    /**
     * Gives access to the session that fetches rows and frees cursors, and to the connection whose
     * closed state close() checks; getStatement() hands it back as is.
     */
    private final StatementImpl statement;
    /**
     * Holds the current row, the done flag, the cursor handle, and the column names, types and
     * table; the session's fetch refills it in place, which is why next() reads reply.row again
     * after each fetch.
     */
    private final Session.Reply reply;
    /**
     * Whether close() must free the server cursor; when false, this result leaves the cursor open
     * on the server.
     */
    private final boolean ownsCursor;
    /**
     * Values of the current row, 0-based; null before the first next(), after the last row and
     * after close(), and every getter then fails with "No hay fila actual." or the closed message.
     */
    private Object[] row;
    /**
     * False until the first next(), which then takes the row already in the reply instead of
     * fetching.
     */
    private boolean started;
    private boolean closed;
    /**
     * Set by every successful getObject(int), so it tells whether the 0, false or null that the
     * last getter gave came from a SQL NULL.
     */
    private boolean wasNull;
    /**
     * Only stored for getFetchSize(); next() always fetches one row.
     */
    private int fetchSize;

    ResultSetImpl(StatementImpl statement, Session.Reply reply, boolean ownsCursor) {
        this.statement = statement;
        this.reply = reply;
        this.ownsCursor = ownsCursor;
    }

    /**
     * Returns true while there is a current row; for a reply whose first row is null, the first
     * call already returns false.
     */
    @Override
    public boolean next() throws SQLException {
        checkOpen();
        if (!this.started) {
            // The first row came with the statement's reply.
            this.started = true;
            this.row = this.reply.row;
        } else if (this.reply.done) {
            this.row = null;
        } else {
            // Asks the session for exactly one row on this reply's cursor; the result reads
            // whatever row the reply then holds, and a null row ends the rows just as done does.
            this.statement.getSession().fetch(this.reply, 1);
            this.row = this.reply.row;
        }
        return this.row != null;
    }

    @Override
    public void close() throws SQLException {
        // A second close() does nothing, so closing both here and through the statement is
        // harmless.
        if (this.closed) {
            return;
        }
        // Marked closed before the cursor is freed, so if freeing fails the result still refuses
        // further reads through checkOpen.
        this.closed = true;
        this.row = null;
        // A closed connection has freed its cursors already.
        if (this.ownsCursor && !this.statement.connection.isClosed()) {
            // Frees the cursor by the handle the reply carries; a failure here reaches the caller
            // as the SQLException from the session.
            this.statement.getSession().closeCursor(this.reply.cursor);
        }
    }

    @Override
    public boolean isClosed() {
        return this.closed;
    }

    @Override
    public boolean wasNull() {
        return this.wasNull;
    }

    /**
     * A name matches a column of the same name, or one qualified by a table alias ("A.NOMBRE")
     * when the name is not qualified.
     */
    @Override
    public int findColumn(String name) throws SQLException {
        // Works on the names of the reply and does not check whether the result is closed, so
        // names resolve even after close().
        String[] names = this.reply.names;
        int count = names == null ? 0 : names.length;
        // First pass: an exact match, case ignored, so "nombre" finds "NOMBRE"; the first of
        // several equal names wins.
        for (int i = 0; i < count; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return i + 1;
            }
        }
        // Second pass only for an unqualified name: with names {"A.CODIGO","B.NOMBRE"}, "nombre"
        // matches the part after the last dot of "B.NOMBRE" and gives 2, while "C.NOMBRE" fails
        // both passes and throws.
        if (name.indexOf('.') < 0) {
            for (int i = 0; i < count; i++) {
                String column = names[i];
                int dot = column.lastIndexOf('.');
                if (dot >= 0 && column.substring(dot + 1).equalsIgnoreCase(name)) {
                    return i + 1;
                }
            }
        }
        throw new SQLException("No existe la columna '" + name + "'");
    }

    @Override
    public Object getObject(int column) throws SQLException {
        // The checks run in this order, so a closed result reports being closed even when it also
        // has no row.
        checkOpen();
        if (this.row == null) {
            throw new SQLException("No hay fila actual.");
        }
        // Columns are 1-based: with a row of 3 values, 0 and 4 throw while 1 to 3 read row[0] to
        // row[2].
        if (column < 1 || column > this.row.length) {
            throw new SQLException("Columna errónea: " + column);
        }
        Object value = this.row[column - 1];
        // Only reached when every check passed; a getter that throws leaves wasNull as the
        // previous read set it.
        this.wasNull = value == null;
        return value;
    }

    @Override
    public Object getObject(String column) throws SQLException {
        return getObject(findColumn(column));
    }

    @Override
    public String getString(int column) throws SQLException {
        Object value = getObject(column);
        // Uses the engine value's own toString, so a BigDecimal, XDate or XTime appears as its
        // class writes it; only a null value gives null.
        return value == null ? null : value.toString();
    }

    @Override
    public int getInt(int column) throws SQLException {
        // Narrows the long by cast, keeping the low 32 bits: 3000000000 becomes -1294967296 with
        // no error.
        return (int)getLong(column);
    }

    @Override
    public long getLong(int column) throws SQLException {
        Object value = getObject(column);
        // A SQL NULL reads as 0; callers tell it from a stored 0 only through wasNull().
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            // Numbers lose their fraction toward zero: a BigDecimal 12.75 gives 12 and -12.75
            // gives -12.
            return ((Number)value).longValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean)value).booleanValue() ? 1 : 0;
        }
        try {
            // Other values, such as strings, are parsed after trimming: " 42 " gives 42, while
            // "4.5" or "" throws SQLException with the value in the message.
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException ex) {
            throw new SQLException("No es un número: " + value, ex);
        }
    }

    @Override
    public short getShort(int column) throws SQLException {
        // Narrowing cast of getLong: 70000 becomes 4464, and getByte turns 300 into 44, without an
        // error.
        return (short)getLong(column);
    }

    @Override
    public byte getByte(int column) throws SQLException {
        return (byte)getLong(column);
    }

    @Override
    public BigDecimal getBigDecimal(int column) throws SQLException {
        Object value = getObject(column);
        // A BigDecimal comes back as the same object the row holds, with its scale kept; null
        // stays null.
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal)value;
        }
        try {
            // Booleans become 1 or 0, anything else is parsed from its trimmed text, so an Integer
            // 7 gives 7 and " 3.50 " gives 3.50 with scale 2.
            return new BigDecimal(value instanceof Boolean ? (((Boolean)value).booleanValue() ? "1" : "0") : value.toString().trim());
        } catch (NumberFormatException ex) {
            throw new SQLException("No es un número: " + value, ex);
        }
    }

    @Override
    public boolean getBoolean(int column) throws SQLException {
        Object value = getObject(column);
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return ((Boolean)value).booleanValue();
        }
        // Uses intValue, so a BigDecimal 0.5 gives 0 and reads false, and a Long 4294967296 also
        // reads false because its low 32 bits are 0.
        if (value instanceof Number) {
            return ((Number)value).intValue() != 0;
        }
        String text = value.toString().trim();
        // Only "1" and "true", case ignored, read as true after trimming; "S", "yes" or "0" read
        // as false, and never throw.
        return text.equals("1") || text.equalsIgnoreCase("true");
    }

    @Override
    public byte[] getBytes(int column) throws SQLException {
        Object value = getObject(column);
        // Returns the very array the row holds, so changing it changes what later reads of this
        // row see; any other value type throws.
        if (value == null || value instanceof byte[]) {
            return (byte[])value;
        }
        throw new SQLException("La columna " + column + " no es binaria.");
    }

    @Override
    public java.sql.Date getDate(int column) throws SQLException {
        Object value = getObject(column);
        // Null stays null; every other value is converted by XDate.get, and getTime below likewise
        // by XTime.get.
        return value == null ? null : XDate.get(value);
    }

    @Override
    public java.sql.Time getTime(int column) throws SQLException {
        Object value = getObject(column);
        return value == null ? null : XTime.get(value);
    }

    @Override
    public Timestamp getTimestamp(int column) throws SQLException {
        Object value = getObject(column);
        if (value == null) {
            return null;
        }
        // Any java.util.Date value gives a new Timestamp with the same milliseconds; strings and
        // numbers throw instead of being parsed.
        if (value instanceof java.util.Date) {
            return new Timestamp(((java.util.Date)value).getTime());
        }
        throw new SQLException("La columna " + column + " no es una fecha.");
    }

    @Override
    public InputStream getBinaryStream(int column) throws SQLException {
        // Builds a new stream over the same bytes on each call, so each stream starts at the first
        // byte; a non-binary column throws as in getBytes.
        byte[] value = getBytes(column);
        return value == null ? null : new ByteArrayInputStream(value);
    }

    @Override
    public String getString(String column) throws SQLException {
        // Each named getter resolves the name again on every call, a linear search of the names,
        // and then reads as its 1-based counterpart, with the same conversions and errors.
        return getString(findColumn(column));
    }

    @Override
    public int getInt(String column) throws SQLException {
        return getInt(findColumn(column));
    }

    @Override
    public long getLong(String column) throws SQLException {
        return getLong(findColumn(column));
    }

    @Override
    public short getShort(String column) throws SQLException {
        return getShort(findColumn(column));
    }

    @Override
    public byte getByte(String column) throws SQLException {
        return getByte(findColumn(column));
    }

    @Override
    public BigDecimal getBigDecimal(String column) throws SQLException {
        return getBigDecimal(findColumn(column));
    }

    @Override
    public boolean getBoolean(String column) throws SQLException {
        return getBoolean(findColumn(column));
    }

    @Override
    public byte[] getBytes(String column) throws SQLException {
        return getBytes(findColumn(column));
    }

    @Override
    public java.sql.Date getDate(String column) throws SQLException {
        return getDate(findColumn(column));
    }

    @Override
    public java.sql.Time getTime(String column) throws SQLException {
        return getTime(findColumn(column));
    }

    @Override
    public Timestamp getTimestamp(String column) throws SQLException {
        return getTimestamp(findColumn(column));
    }

    @Override
    public InputStream getBinaryStream(String column) throws SQLException {
        return getBinaryStream(findColumn(column));
    }

    @Override
    public ResultSetMetaData getMetaData() {
        // Builds a new description over the same reply on each call, without checking whether the
        // result is closed.
        return new Columns(this.reply);
    }

    @Override
    public Statement getStatement() {
        return this.statement;
    }

    @Override
    public SQLWarning getWarnings() {
        // No warnings are ever kept, so this is always null and clearWarnings has nothing to
        // clear.
        return null;
    }

    @Override
    public void clearWarnings() {
    }

    @Override
    public boolean isWrapperFor(Class c) {
        // Reports no wrapped interface, matching unwrap, which throws.
        return false;
    }

    /** Kept for callers; rows are always read one at a time. */
    @Override
    public void setFetchSize(int rows) {
        this.fetchSize = rows;
    }

    @Override
    public int getFetchSize() {
        // Gives back whatever setFetchSize stored, 0 until it is called.
        return this.fetchSize;
    }

    /**
     * Called by next() and getObject(int); every typed getter reaches it through getObject, while
     * findColumn, getMetaData and the fetch-size methods do not.
     */
    private void checkOpen() throws SQLException {
        if (this.closed) {
            throw new SQLException("El resultado está cerrado.");
        }
    }

    /**
     * From here on, each method throws what StatementImpl.unsupported() returns: no scrolling or
     * positioning, no updates, no calendar-based dates, no LOBs or character streams, and no float
     * or double reads, so decimals must be read with getBigDecimal.
     */
    public boolean absolute(int row) throws SQLException { throw StatementImpl.unsupported(); }
    public void afterLast() throws SQLException { throw StatementImpl.unsupported(); }
    public void beforeFirst() throws SQLException { throw StatementImpl.unsupported(); }
    public void cancelRowUpdates() throws SQLException { throw StatementImpl.unsupported(); }
    public void deleteRow() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean first() throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.Array getArray(String columnLabel) throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.Array getArray(int columnIndex) throws SQLException { throw StatementImpl.unsupported(); }
    public java.io.InputStream getAsciiStream(String columnLabel) throws SQLException { throw StatementImpl.unsupported(); }
    public java.io.InputStream getAsciiStream(int columnIndex) throws SQLException { throw StatementImpl.unsupported(); }
    public java.math.BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { throw StatementImpl.unsupported(); }
    public java.math.BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.Blob getBlob(String columnLabel) throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.Blob getBlob(int columnIndex) throws SQLException { throw StatementImpl.unsupported(); }
    public java.io.Reader getCharacterStream(String columnLabel) throws SQLException { throw StatementImpl.unsupported(); }
    public java.io.Reader getCharacterStream(int columnIndex) throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.Clob getClob(String columnLabel) throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.Clob getClob(int columnIndex) throws SQLException { throw StatementImpl.unsupported(); }
    public int getConcurrency() throws SQLException { throw StatementImpl.unsupported(); }
    public String getCursorName() throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.Date getDate(String columnLabel, java.util.Calendar cal) throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.Date getDate(int columnIndex, java.util.Calendar cal) throws SQLException { throw StatementImpl.unsupported(); }
    public double getDouble(String columnLabel) throws SQLException { throw StatementImpl.unsupported(); }
    public double getDouble(int columnIndex) throws SQLException { throw StatementImpl.unsupported(); }
    public int getFetchDirection() throws SQLException { throw StatementImpl.unsupported(); }
    public float getFloat(String columnLabel) throws SQLException { throw StatementImpl.unsupported(); }
    public float getFloat(int columnIndex) throws SQLException { throw StatementImpl.unsupported(); }
    public int getHoldability() throws SQLException { throw StatementImpl.unsupported(); }
    public java.io.Reader getNCharacterStream(String columnLabel) throws SQLException { throw StatementImpl.unsupported(); }
    public java.io.Reader getNCharacterStream(int columnIndex) throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.NClob getNClob(String columnLabel) throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.NClob getNClob(int columnIndex) throws SQLException { throw StatementImpl.unsupported(); }
    public String getNString(String columnLabel) throws SQLException { throw StatementImpl.unsupported(); }
    public String getNString(int columnIndex) throws SQLException { throw StatementImpl.unsupported(); }
    public Object getObject(String columnLabel, Class type) throws SQLException { throw StatementImpl.unsupported(); }
    public Object getObject(String columnLabel, java.util.Map map) throws SQLException { throw StatementImpl.unsupported(); }
    public Object getObject(int columnIndex, Class type) throws SQLException { throw StatementImpl.unsupported(); }
    public Object getObject(int columnIndex, java.util.Map map) throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.Ref getRef(String columnLabel) throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.Ref getRef(int columnIndex) throws SQLException { throw StatementImpl.unsupported(); }
    public int getRow() throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.RowId getRowId(String columnLabel) throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.RowId getRowId(int columnIndex) throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.SQLXML getSQLXML(String columnLabel) throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.SQLXML getSQLXML(int columnIndex) throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.Time getTime(String columnLabel, java.util.Calendar cal) throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.Time getTime(int columnIndex, java.util.Calendar cal) throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.Timestamp getTimestamp(String columnLabel, java.util.Calendar cal) throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.Timestamp getTimestamp(int columnIndex, java.util.Calendar cal) throws SQLException { throw StatementImpl.unsupported(); }
    public int getType() throws SQLException { throw StatementImpl.unsupported(); }
    public java.net.URL getURL(String columnLabel) throws SQLException { throw StatementImpl.unsupported(); }
    public java.net.URL getURL(int columnIndex) throws SQLException { throw StatementImpl.unsupported(); }
    public java.io.InputStream getUnicodeStream(String columnLabel) throws SQLException { throw StatementImpl.unsupported(); }
    public java.io.InputStream getUnicodeStream(int columnIndex) throws SQLException { throw StatementImpl.unsupported(); }
    public void insertRow() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean isAfterLast() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean isBeforeFirst() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean isFirst() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean isLast() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean last() throws SQLException { throw StatementImpl.unsupported(); }
    public void moveToCurrentRow() throws SQLException { throw StatementImpl.unsupported(); }
    public void moveToInsertRow() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean previous() throws SQLException { throw StatementImpl.unsupported(); }
    public void refreshRow() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean relative(int rows) throws SQLException { throw StatementImpl.unsupported(); }
    public boolean rowDeleted() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean rowInserted() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean rowUpdated() throws SQLException { throw StatementImpl.unsupported(); }
    public void setFetchDirection(int direction) throws SQLException { throw StatementImpl.unsupported(); }
    public Object unwrap(Class iface) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateArray(String columnLabel, java.sql.Array value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateArray(int columnIndex, java.sql.Array value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateAsciiStream(String columnLabel, java.io.InputStream stream, int length) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateAsciiStream(String columnLabel, java.io.InputStream stream, long length) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateAsciiStream(String columnLabel, java.io.InputStream stream) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateAsciiStream(int columnIndex, java.io.InputStream stream, int length) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateAsciiStream(int columnIndex, java.io.InputStream stream, long length) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateAsciiStream(int columnIndex, java.io.InputStream stream) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateBigDecimal(String columnLabel, java.math.BigDecimal value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateBigDecimal(int columnIndex, java.math.BigDecimal value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateBinaryStream(String columnLabel, java.io.InputStream stream, int length) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateBinaryStream(String columnLabel, java.io.InputStream stream, long length) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateBinaryStream(String columnLabel, java.io.InputStream stream) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateBinaryStream(int columnIndex, java.io.InputStream stream, int length) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateBinaryStream(int columnIndex, java.io.InputStream stream, long length) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateBinaryStream(int columnIndex, java.io.InputStream stream) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateBlob(String columnLabel, java.io.InputStream stream, long length) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateBlob(String columnLabel, java.io.InputStream stream) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateBlob(String columnLabel, java.sql.Blob value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateBlob(int columnIndex, java.io.InputStream stream, long length) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateBlob(int columnIndex, java.io.InputStream stream) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateBlob(int columnIndex, java.sql.Blob value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateBoolean(String columnLabel, boolean value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateBoolean(int columnIndex, boolean value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateByte(String columnLabel, byte value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateByte(int columnIndex, byte value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateBytes(String columnLabel, byte[] value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateBytes(int columnIndex, byte[] value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateCharacterStream(String columnLabel, java.io.Reader reader, int length) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateCharacterStream(String columnLabel, java.io.Reader reader, long length) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateCharacterStream(String columnLabel, java.io.Reader reader) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateCharacterStream(int columnIndex, java.io.Reader reader, int length) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateCharacterStream(int columnIndex, java.io.Reader reader, long length) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateCharacterStream(int columnIndex, java.io.Reader reader) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateClob(String columnLabel, java.io.Reader reader, long length) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateClob(String columnLabel, java.io.Reader reader) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateClob(String columnLabel, java.sql.Clob value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateClob(int columnIndex, java.io.Reader reader, long length) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateClob(int columnIndex, java.io.Reader reader) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateClob(int columnIndex, java.sql.Clob value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateDate(String columnLabel, java.sql.Date value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateDate(int columnIndex, java.sql.Date value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateDouble(String columnLabel, double value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateDouble(int columnIndex, double value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateFloat(String columnLabel, float value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateFloat(int columnIndex, float value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateInt(String columnLabel, int value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateInt(int columnIndex, int value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateLong(String columnLabel, long value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateLong(int columnIndex, long value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateNCharacterStream(String columnLabel, java.io.Reader reader, long length) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateNCharacterStream(String columnLabel, java.io.Reader reader) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateNCharacterStream(int columnIndex, java.io.Reader reader, long length) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateNCharacterStream(int columnIndex, java.io.Reader reader) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateNClob(String columnLabel, java.io.Reader reader, long length) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateNClob(String columnLabel, java.io.Reader reader) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateNClob(String columnLabel, java.sql.NClob value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateNClob(int columnIndex, java.io.Reader reader, long length) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateNClob(int columnIndex, java.io.Reader reader) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateNClob(int columnIndex, java.sql.NClob value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateNString(String columnLabel, String value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateNString(int columnIndex, String value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateNull(String columnLabel) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateNull(int columnIndex) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateObject(String columnLabel, Object value, int scaleOrLength) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateObject(String columnLabel, Object value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateObject(int columnIndex, Object value, int scaleOrLength) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateObject(int columnIndex, Object value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateRef(String columnLabel, java.sql.Ref value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateRef(int columnIndex, java.sql.Ref value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateRow() throws SQLException { throw StatementImpl.unsupported(); }
    public void updateRowId(String columnLabel, java.sql.RowId value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateRowId(int columnIndex, java.sql.RowId value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateSQLXML(String columnLabel, java.sql.SQLXML value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateSQLXML(int columnIndex, java.sql.SQLXML value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateShort(String columnLabel, short value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateShort(int columnIndex, short value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateString(String columnLabel, String value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateString(int columnIndex, String value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateTime(String columnLabel, java.sql.Time value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateTime(int columnIndex, java.sql.Time value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateTimestamp(String columnLabel, java.sql.Timestamp value) throws SQLException { throw StatementImpl.unsupported(); }
    public void updateTimestamp(int columnIndex, java.sql.Timestamp value) throws SQLException { throw StatementImpl.unsupported(); }

    /**
     * Columns of a result as the server described them: name, engine type and table.
     */
    static final class Columns implements ResultSetMetaData {

        /**
         * The same reply the result reads rows from, so the description follows its names, types
         * and table.
         */
        private final Session.Reply reply;

        Columns(Session.Reply reply) {
            this.reply = reply;
        }

        @Override
        public int getColumnCount() {
            // A reply without names describes zero columns, matching findColumn, which then finds
            // none.
            return this.reply.names == null ? 0 : this.reply.names.length;
        }

        @Override
        public String getColumnName(int column) {
            // Indexes the names 1-based with no range check of its own, so only 1 to
            // getColumnCount() are valid arguments.
            return this.reply.names[column - 1];
        }

        @Override
        public String getColumnLabel(int column) {
            // Label and name are the same string, possibly qualified as "A.NOMBRE", which is what
            // Procedure.selectRows and useEntity take as column names.
            return getColumnName(column);
        }

        /** A java.sql.Types code. */
        @Override
        public int getColumnType(int column) {
            // Maps the engine's type code of the column through JdbcTypes.toJdbcType; Procedure
            // stores this code in the SQLRowType it builds.
            return JdbcTypes.toJdbcType(this.reply.types[column - 1]);
        }

        @Override
        public String getColumnTypeName(int column) {
            return JdbcTypes.typeName(this.reply.types[column - 1]);
        }

        @Override
        public String getTableName(int column) {
            // The reply carries a single table, so every column reports the same one, even in a
            // joined result.
            return this.reply.table;
        }

        @Override
        public boolean isWrapperFor(Class c) {
            return false;
        }

        /**
         * The remaining metadata, such as precision, scale and nullability, is not described, and
         * each call throws what StatementImpl.unsupported() returns.
         */
        public String getCatalogName(int column) throws SQLException { throw StatementImpl.unsupported(); }
        public String getColumnClassName(int column) throws SQLException { throw StatementImpl.unsupported(); }
        public int getColumnDisplaySize(int column) throws SQLException { throw StatementImpl.unsupported(); }
        public int getPrecision(int column) throws SQLException { throw StatementImpl.unsupported(); }
        public int getScale(int column) throws SQLException { throw StatementImpl.unsupported(); }
        public String getSchemaName(int column) throws SQLException { throw StatementImpl.unsupported(); }
        public boolean isAutoIncrement(int column) throws SQLException { throw StatementImpl.unsupported(); }
        public boolean isCaseSensitive(int column) throws SQLException { throw StatementImpl.unsupported(); }
        public boolean isCurrency(int column) throws SQLException { throw StatementImpl.unsupported(); }
        public boolean isDefinitelyWritable(int column) throws SQLException { throw StatementImpl.unsupported(); }
        public int isNullable(int column) throws SQLException { throw StatementImpl.unsupported(); }
        public boolean isReadOnly(int column) throws SQLException { throw StatementImpl.unsupported(); }
        public boolean isSearchable(int column) throws SQLException { throw StatementImpl.unsupported(); }
        public boolean isSigned(int column) throws SQLException { throw StatementImpl.unsupported(); }
        public boolean isWritable(int column) throws SQLException { throw StatementImpl.unsupported(); }
        public Object unwrap(Class iface) throws SQLException { throw StatementImpl.unsupported(); }
    }
}
