package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;

/** The server started as the README says, on an empty data folder, and a client working over loopback. */
class DatabaseServerTest {

    @Test
    void serverStartsOnAnEmptyFolderAndAClientRunsSql() throws Exception {
        Path data = Files.createTempDirectory("bd4-main");
        // Port 0 leaves the choice of port to the server, and the real port is read from its
        // output. Error output is merged into the same stream the loop reads.
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dsecurity.data=" + data, "-Dsecurity.port=0", "-cp", BackupJobTest.classPath(),
                "app.sales.DatabaseServer").redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
            Pattern started = Pattern.compile("Servidor BD4 en el puerto (\\d+)");
            Matcher port = null;
            String line;
            // The loop stops at the first line matching the start pattern, or at end of stream if
            // the server exits. In that case port stays null and assertNotNull fails.
            while (port == null && (line = out.readLine()) != null) {
                Matcher m = started.matcher(line);
                port = m.find() ? m : null;
            }
            assertNotNull(port, "the server did not start");
            // The data folder is empty, so ALMACEN does not exist before this connection, yet the
            // CREATE TABLE below is expected to work on it.
            String url = "jdbc:bd4://127.0.0.1:" + port.group(1) + "/ALMACEN";
            try (Connection c = new EngineConnection(url, "DBA", "SQL"); Statement st = c.createStatement()) {
                st.executeUpdate("CREATE TABLE ZONAS (CODIGO INTEGER NOT NULL, NOMBRE CHAR(20), PRIMARY KEY (CODIGO))");
                st.executeUpdate("INSERT INTO ZONAS (CODIGO, NOMBRE) VALUES (1, 'Norte')");
                try (ResultSet rs = st.executeQuery("SELECT NOMBRE FROM ZONAS ORDER BY CODIGO INDEX CODIGO=1")) {
                    assertTrue(rs.next());
                    assertEquals("Norte", rs.getString("NOMBRE").trim());
                }
            }
        } finally {
            // waitFor after destroy ensures the child process has ended before the test returns.
            server.destroy();
            server.waitFor();
        }
    }
}
