package app.sales;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import lib.util.Threads;

/**
 * The data folder and the BD4 server that the server-side tests share: BackupJob, AccessManager
 * and the local driver keep the data folder of their first use for the whole run.
 */
final class TestServer {
    static final String DATA;
    private static MonitorServer server;

    static {
        try {
            DATA = Files.createTempDirectory("bd4-server").toString();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private TestServer() {
    }

    static synchronized MonitorServer get() throws IOException {
        System.setProperty("security.data", DATA);
        if (server == null) {
            server = MonitorServer.start(0);
            Threads.start(server::acceptConnections);
        }
        return server;
    }

    static String url(String database) throws IOException {
        return "jdbc:bd4://127.0.0.1:" + get().getPort() + "/" + database;
    }
}
