package bd4.jdbc;

import app.sales.Database;
import app.sales.DbSession;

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
     * Opens a session of user on a local database and checks the password.
     */
    static DbSession openSession(String database, String user, String password) throws IOException, SQLException {
        DbSession session = getInstance().open(database, user, "local");
        boolean opened = false;
        try {
            session.connectWithPassword(user, password);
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

    private DbSession open(String name, String user, String appName) throws IOException {
        String key = name.toUpperCase();
        Database database;
        synchronized (this.databases) {
            database = (Database)this.databases.get(key);
            if (database == null) {
                database = new Database(this.executor, null, key, null, CACHE_PAGES, null);
                this.databases.put(key, database);
            }
        }
        return database.openSession(database.getSchema(), user, null, null, appName, null);
    }
}
