package bd4.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Ends the transaction of a connection when a block of work on it ends, for try-with-resources:
 * close commits it unless release was called first. set hands the guard another connection (one
 * reopened in place of the first).
 */
public final class ConnectionGuard implements AutoCloseable {

    private Connection connection;

    public ConnectionGuard(Connection connection) {
        this.connection = connection;
    }

    public void set(Connection connection) {
        this.connection = connection;
    }

    public void release() {
        this.connection = null;
    }

    @Override
    public void close() throws SQLException {
        Connection guarded = this.connection;
        this.connection = null;
        if (guarded != null && !guarded.isClosed()) {
            guarded.commit();
        }
    }
}
