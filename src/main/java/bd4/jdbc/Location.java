package bd4.jdbc;

import java.sql.SQLException;

/**
 * A "jdbc:bd4://" URL: {@code host:port[/code]/DB} names a server, {@code [group/]DB} a local
 * database.
 */
final class Location {

    static final String PREFIX = "jdbc:bd4://";

    final String host;
    final int port;
    final String database;

    private Location(String host, int port, String database) {
        this.host = host;
        this.port = port;
        this.database = database;
    }

    static Location parse(String url) throws SQLException {
        if (url == null || !url.startsWith(PREFIX)) {
            throw new SQLException("URL de conexión errónea: " + url);
        }
        String rest = url.substring(PREFIX.length());
        int slash = rest.indexOf('/');
        String first = slash < 0 ? rest : rest.substring(0, slash);
        // Only the segment before the first slash is searched for a colon: "host:4000/12/VENTAS"
        // gives host "host", port 4000 and database "12/VENTAS", while "group/DB" has none and
        // stays local.
        int colon = first.indexOf(':');
        if (colon < 0) {
            if (rest.isEmpty()) {
                throw new SQLException("URL de conexión errónea: " + url);
            }
            return new Location(null, 0, rest);
        }
        // A server URL needs text after its slash, so "host:4000" and "host:4000/" are both
        // rejected.
        if (slash < 0 || slash == rest.length() - 1) {
            throw new SQLException("URL de conexión errónea: " + url);
        }
        try {
            return new Location(first.substring(0, colon), Integer.parseInt(first.substring(colon + 1)),
                    rest.substring(slash + 1));
        } catch (NumberFormatException ex) {
            throw new SQLException("URL de conexión errónea: " + url, ex);
        }
    }
}
