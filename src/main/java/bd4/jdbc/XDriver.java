package bd4.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import lib.util.Reflection;

/**
 * JDBC driver for "jdbc:bd4://" URLs: {@code jdbc:bd4://host:port[/code]/DB} opens a connection to a
 * server, {@code jdbc:bd4://[group/]DB} a local database (after {@code new LDriver()}).
 * The class registers itself with DriverManager when it is loaded (META-INF/services names it).
 */
public final class XDriver implements java.sql.Driver {

    static {
        try {
            DriverManager.registerDriver(new XDriver());
        } catch (SQLException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    /** The procedures that {@code CALL NAME(...)} runs, by name (filled by ProcedureRegistry). */
    private static final Map<String, Class> procedures = new ConcurrentHashMap<>();

    /** Tasks run by the server on its scheduled backups (see BackupJob). */
    private static final Set<DriverTask> tasks = ConcurrentHashMap.newKeySet();

    public static void addProcedure(String name, Class procedure) {
        procedures.put(name, procedure);
    }

    /** A procedure that the server also runs on each scheduled backup, through its submit(). */
    public static void addProcedureTask(String name, Class procedure) {
        addProcedure(name, procedure);
        tasks.add(() -> {
            try (Procedure task = (Procedure) Reflection.newInstance(procedure, new Object[0])) {
                task.submit();
            }
        });
    }

    public static void addProcedureService(String name, Class procedure) {
        addProcedure(name, procedure);
    }

    /** The class of the procedure registered under name, or null if there is none. */
    public static Class getProcedure(String name) {
        return procedures.get(name);
    }

    public static Set getTasks() {
        return tasks;
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        // DriverManager asks every driver; a URL of another driver is answered with null.
        if (!acceptsURL(url)) {
            return null;
        }
        return new EngineConnection(url, info.getProperty("user"), info.getProperty("password"));
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(Location.PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 4;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("XDriver.getParentLogger");
    }
}
