package bd4.jdbc;

import app.sales.AbortCheck;
import app.sales.AccessManager;
import app.sales.AccessGate;
import app.sales.AppPaths;
import app.sales.Database;
import app.sales.DbSession;
import app.sales.SchemaCatalog;
import app.sales.SyncSession;
import app.sales.UserManager;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Local driver: {@code new LDriver()} lets this process open its own databases, so that
 * {@code jdbc:bd4://DB} and {@code jdbc:bd4://group/DB} connect in process instead of to a
 * server. It keeps one Database for each name opened.
 */
public final class LDriver {

    /** Pages of cache of each database. */
    private static final int CACHE_PAGES = 1024;
    private static LDriver instance;

    private final ExecutorService executor = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "BD4 local");
        thread.setDaemon(true);
        return thread;
    });
    private final Map databases = new HashMap();
    /** Gives the databases their WAL (a database without one opens read-only). */
    private final SyncSession storage = new SyncSession();

    public LDriver() {
        synchronized (LDriver.class) {
            if (instance == null) {
                instance = this;
            }
        }
    }

    private static LDriver getInstance() throws IOException {
        synchronized (LDriver.class) {
            if (instance == null) {
                throw new IOException("No está activo el acceso local a bases de datos.");
            }
            return instance;
        }
    }

    /**
     * Opens a session of user on a local database and checks the password. Without a password the
     * caller is this process itself (a procedure's own connections, the restore tool), which the
     * files of the database are open to anyway.
     */
    static DbSession openSession(String database, String user, String password) throws IOException, SQLException {
        DbSession session = getInstance().open(database, user, "local");
        boolean opened = false;
        try {
            if (password != null) {
                // The first argument is the password, the second the client's token: this machine's identity.
                session.connectWithPassword(password, AccessManager.machineId());
            }
            opened = true;
        } finally {
            if (!opened) {
                session.close();
            }
        }
        return session;
    }

    /**
     * Opens a DBA session on a local database for maintenance (checkpoint of a backup); null while
     * the database is in exclusive use.
     * @param path database name, "group/name" inside a group folder.
     */
    public static DbSession crearAccesoSync(String path) throws IOException {
        return getInstance().open(path, "DBA", "sync");
    }

    public static void closeAccesoSync(DbSession session) throws IOException {
        session.close();
    }

    /**
     * Opens a session of the server (MonitorServer) for a client connection, on the Database
     * this process keeps for that name; the password is checked by the caller.
     */
    public static DbSession openSession(String database, String user, AccessGate gate, AbortCheck stopCheck,
            String host, Runnable onFailure) throws IOException {
        Database db = getInstance().database(database);
        return db.openSession(db.getSchema(), user, gate, stopCheck, host, onFailure);
    }

    private DbSession open(String name, String user, String appName) throws IOException {
        Database database = database(name);
        return database.openSession(database.getSchema(), user, null, null, appName, null);
    }

    /**
     * The users of the main database of a company-year database ("DB_2026_1" of "DB"): there the
     * year database holds each granted user with its group alone (CREATE USER and ALTER USER keep
     * passwords, e-mail and 2FA only in a plain catalog), and its logins are checked against them.
     * Null for a main database, or for one whose main database does not exist.
     */
    private UserManager rootUsers(String name) throws IOException {
        String root = SchemaCatalog.prefixOf(name);
        if (root == null || !new File(AppPaths.directoryFor(root)).isDirectory()) {
            return null;
        }
        DbSession session = open(root, "DBA", "local");
        try {
            return session.getTracker();
        } finally {
            session.close();
        }
    }

    private Database database(String name) throws IOException {
        String key = name.toUpperCase();
        synchronized (this.databases) {
            Database database = (Database)this.databases.get(key);
            if (database == null) {
                database = new Database(this.executor, this.storage, key, rootUsers(key), CACHE_PAGES, null);
                this.databases.put(key, database);
            }
            return database;
        }
    }
}
