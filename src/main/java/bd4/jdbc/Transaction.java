package bd4.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A transaction on a connection, for try-with-resources: it turns auto-commit off, makes the work
 * permanent on {@link #commit()}, and on {@link #close()} rolls back what was not committed and
 * gives the connection its auto-commit back.
 */
public class Transaction implements AutoCloseable {
    private final Connection connection;
    private final boolean autoCommit;
    private boolean committed;

    public Transaction(Connection connection) throws SQLException {
        this.connection = connection;
        this.autoCommit = connection.getAutoCommit();
        if (autoCommit) connection.setAutoCommit(false);
    }

    public void commit() throws SQLException {
        connection.commit();
        committed = true;
    }

    @Override
    public void close() throws SQLException {
        try {
            if (!committed) connection.rollback();
        } finally {
            if (autoCommit) connection.setAutoCommit(true);
        }
    }
}
