package bd4.jdbc;

import java.sql.Connection;

/** What works on a database through a connection of its own: every server procedure. */
public interface DatabaseUser {
    Connection getConnection();
}
