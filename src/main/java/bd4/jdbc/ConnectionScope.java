package bd4.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A block of work on a connection, for try-with-resources in the forms' commands: when the block
 * ends its work is committed (a connection in auto-commit has nothing to end). A failed commit is
 * passed on unchecked, as the commands that open a scope declare no SQLException.
 */
public final class ConnectionScope implements AutoCloseable {

    private final Connection connection;

    public ConnectionScope(Connection connection) {
        this.connection = connection;
    }

    @Override
    public void close() {
        try {
            if (connection != null && !connection.isClosed() && !connection.getAutoCommit()) connection.commit();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
