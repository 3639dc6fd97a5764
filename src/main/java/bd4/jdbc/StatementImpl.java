package bd4.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * Statement of an EngineConnection: each execution runs the SQL on a new server cursor, kept
 * open while its result set is read.
 */
class StatementImpl implements Statement {

    final EngineConnection connection;
    ResultSetImpl resultSet;
    int updateCount = -1;
    private int fetchSize;
    private boolean closed;

    StatementImpl(EngineConnection connection) {
        this.connection = connection;
    }

    Session getSession() throws SQLException {
        Session session = this.closed ? null : this.connection.getSession();
        if (session == null) {
            throw new SQLException("La sentencia está cerrada.");
        }
        return session;
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        if (!execute(sql)) {
            throw new SQLException("La sentencia no devuelve filas: " + sql);
        }
        return this.resultSet;
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        if (execute(sql)) {
            // A statement run for its effect may still answer rows; they are not read.
            closeResult();
            return 0;
        }
        return this.updateCount;
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        closeResult();
        return setResult(getSession().query(sql, 1), true);
    }

    /**
     * Keeps what a statement answered: rows, or a count whose cursor, when this statement owns
     * it, is freed at once.
     */
    boolean setResult(Session.Reply reply, boolean ownsCursor) throws SQLException {
        if (reply.result == -1) {
            this.updateCount = -1;
            this.resultSet = new ResultSetImpl(this, reply, ownsCursor);
            return true;
        }
        this.updateCount = reply.result;
        if (ownsCursor) {
            getSession().closeCursor(reply.cursor);
        }
        return false;
    }

    void closeResult() throws SQLException {
        ResultSetImpl result = this.resultSet;
        this.resultSet = null;
        this.updateCount = -1;
        if (result != null) {
            result.close();
        }
    }

    @Override
    public void close() throws SQLException {
        if (!this.closed) {
            try {
                if (!this.connection.isClosed()) {
                    closeResult();
                }
            } finally {
                this.closed = true;
            }
        }
    }

    @Override
    public boolean isClosed() {
        return this.closed;
    }

    @Override
    public Connection getConnection() {
        return this.connection;
    }

    @Override
    public ResultSet getResultSet() {
        return this.resultSet;
    }

    @Override
    public int getUpdateCount() {
        return this.updateCount;
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        // One result per execution.
        closeResult();
        return false;
    }

    /** Kept for callers; rows are always read one at a time. */
    @Override
    public void setFetchSize(int rows) {
        this.fetchSize = rows;
    }

    @Override
    public int getFetchSize() {
        return this.fetchSize;
    }

    @Override
    public SQLWarning getWarnings() {
        return null;
    }

    @Override
    public void clearWarnings() {
    }

    @Override
    public boolean isWrapperFor(Class c) {
        return false;
    }

    /** The message names the class and the method that called this. */
    static SQLFeatureNotSupportedException unsupported() {
        StackTraceElement caller = new Exception().getStackTrace()[1];
        String className = caller.getClassName();
        return new SQLFeatureNotSupportedException(className.substring(className.lastIndexOf('.') + 1) + "." + caller.getMethodName());
    }

    public void addBatch(String a0) throws SQLException { throw unsupported(); }
    public void cancel() throws SQLException { throw unsupported(); }
    public void clearBatch() throws SQLException { throw unsupported(); }
    public void closeOnCompletion() throws SQLException { throw unsupported(); }
    public boolean execute(String a0, int[] a1) throws SQLException { throw unsupported(); }
    public boolean execute(String a0, String[] a1) throws SQLException { throw unsupported(); }
    public boolean execute(String a0, int a1) throws SQLException { throw unsupported(); }
    public int[] executeBatch() throws SQLException { throw unsupported(); }
    public int executeUpdate(String a0, int[] a1) throws SQLException { throw unsupported(); }
    public int executeUpdate(String a0, String[] a1) throws SQLException { throw unsupported(); }
    public int executeUpdate(String a0, int a1) throws SQLException { throw unsupported(); }
    public int getFetchDirection() throws SQLException { throw unsupported(); }
    public java.sql.ResultSet getGeneratedKeys() throws SQLException { throw unsupported(); }
    public int getMaxFieldSize() throws SQLException { throw unsupported(); }
    public int getMaxRows() throws SQLException { throw unsupported(); }
    public boolean getMoreResults(int a0) throws SQLException { throw unsupported(); }
    public int getQueryTimeout() throws SQLException { throw unsupported(); }
    public int getResultSetConcurrency() throws SQLException { throw unsupported(); }
    public int getResultSetHoldability() throws SQLException { throw unsupported(); }
    public int getResultSetType() throws SQLException { throw unsupported(); }
    public boolean isCloseOnCompletion() throws SQLException { throw unsupported(); }
    public boolean isPoolable() throws SQLException { throw unsupported(); }
    public void setCursorName(String a0) throws SQLException { throw unsupported(); }
    public void setEscapeProcessing(boolean a0) throws SQLException { throw unsupported(); }
    public void setFetchDirection(int a0) throws SQLException { throw unsupported(); }
    public void setMaxFieldSize(int a0) throws SQLException { throw unsupported(); }
    public void setMaxRows(int a0) throws SQLException { throw unsupported(); }
    public void setPoolable(boolean a0) throws SQLException { throw unsupported(); }
    public void setQueryTimeout(int a0) throws SQLException { throw unsupported(); }
    public Object unwrap(Class a0) throws SQLException { throw unsupported(); }
}
