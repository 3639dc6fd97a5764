package app.sales;

import java.sql.Connection;
import java.sql.SQLException;

import bd4.jdbc.DatabaseUser;
import bd4.jdbc.Procedure;

/**
 * Base of the maintenance procedures that purge old records: each purge runs in a transaction of
 * its own on the procedure's connection, which must be open.
 */
public abstract class MaintenanceTask extends Procedure {

    /** Refuses to start a purge on a closed connection. */
    public static void connect(DatabaseUser user) throws SQLException {
        Connection connection = user.getConnection();
        if (connection == null || connection.isClosed())
            throw new SQLException("La conexi\u00f3n est\u00e1 cerrada.");
    }

    /** Starts the purge's transaction. */
    public static void beginTransaction(Procedure task) throws SQLException {
        task.transaction(true);
    }

    /** Commits what the purge deleted. */
    public static void commitTransaction(Procedure task) throws SQLException {
        task.transaction(false);
    }
}
