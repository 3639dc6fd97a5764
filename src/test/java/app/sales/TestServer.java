package app.sales;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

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

    /** The rows of a query, each as its values joined by commas: decimals without trailing zeros, texts trimmed. */
    static List<String> rows(Connection c, String sql, Object... values) throws SQLException {
        List<String> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
            ResultSet rs = ps.executeQuery();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder b = new StringBuilder();
                for (int i = 1; i <= n; i++) {
                    Object v = rs.getObject(i);
                    b.append(i > 1 ? "," : "").append(v instanceof BigDecimal d ? d.stripTrailingZeros().toPlainString() : String.valueOf(v).trim());
                }
                out.add(b.toString());
            }
        }
        return out;
    }
}
