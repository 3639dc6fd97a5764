package bd4.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/**
 * The two kinds of "jdbc:bd4://" URL: a server with host and port (as LoginDialog builds it), and
 * a local database, alone or inside a group folder (as BackupJob builds it).
 */
class LocationTest {

    @Test
    void serverUrlNamesHostPortAndTheDatabaseOfACompanyCode() throws SQLException {
        // After host:port, the database keeps every remaining path segment, `12/VENTAS`, not just
        // the last one.
        Location location = Location.parse("jdbc:bd4://localhost:4000/12/VENTAS");
        assertEquals("localhost", location.host);
        assertEquals(4000, location.port);
        assertEquals("12/VENTAS", location.database);

        assertEquals("VENTAS", Location.parse("jdbc:bd4://srv:5000/VENTAS").database);
    }

    @Test
    void urlWithoutPortIsALocalDatabase() throws SQLException {
        // Without a port, `12` is not read as a host; it stays part of the database path.
        Location grouped = Location.parse("jdbc:bd4://12/VENTAS");
        assertNull(grouped.host);
        assertEquals("12/VENTAS", grouped.database);
        assertEquals("DB", Location.parse("jdbc:bd4://DB").database);
    }

    @Test
    void malformedUrlsAreRefused() {
        assertThrows(SQLException.class, () -> Location.parse("jdbc:other://DB"));
        // An empty location after the scheme is refused.
        assertThrows(SQLException.class, () -> Location.parse("jdbc:bd4://"));
        assertThrows(SQLException.class, () -> Location.parse("jdbc:bd4://host:4000"));
        assertThrows(SQLException.class, () -> Location.parse("jdbc:bd4://host:4000/"));
        // The port must be numeric.
        assertThrows(SQLException.class, () -> Location.parse("jdbc:bd4://host:port/DB"));
    }
}
