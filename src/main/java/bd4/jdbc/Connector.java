package bd4.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Opens connections: {@code jdbc:bd4://host:port[/code]/DB} to a server,
 * {@code jdbc:bd4://[group/]DB} to a local database.
 */
public final class Connector {

    private Connector() {
    }

    public static Connection connect(String url, String user, String password) throws SQLException {
        return new EngineConnection(url, user, password);
    }
}
