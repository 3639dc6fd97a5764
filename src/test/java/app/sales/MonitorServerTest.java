/*
 * Tests the server from TestServer.get() in two ways: through EngineConnection logins on a
 * database named by TestServer.url, and through raw loopback sockets that connect() opens with a
 * five-byte header and a connection code. The raw sockets are then read and written with the
 * packet reader and writer from reader() and writer(). Each test uses its own database name, so
 * tests sharing the one server do not see each other's tables or users. The monitor, status and
 * admin tests decode replies with readStatus and skipMessage, which must consume every field in
 * order to keep the stream aligned. hostIsBlockedAfterRepeatedFailures starts and stops a separate
 * MonitorServer on its own port.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;

/**
 * The server as its README starts it: a client on loopback logs in and runs SQL, refused logins,
 * the grants of a user's group, the connection limit of a user, the status, monitor and admin
 * connections, the server calls of the driver, and the blocking of a host after failed attempts.
 */
class MonitorServerTest {

    @Test
    void clientLogsInOverLoopbackAndRunsSql() throws Exception {
        try (Connection c = new EngineConnection(TestServer.url("SERVIDOR"), "DBA", "SQL");
                Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE CLIENTES (CODIGO INTEGER NOT NULL, NOMBRE CHAR(30), PRIMARY KEY (CODIGO))");
            st.executeUpdate("INSERT INTO CLIENTES (CODIGO, NOMBRE) VALUES (1, 'Ana')");
            try (ResultSet rs = st.executeQuery("SELECT NOMBRE FROM CLIENTES WHERE CODIGO = 1")) {
                assertTrue(rs.next());
                // trim() keeps the check independent of any padding the CHAR(30) column returns
                // with the value.
                assertEquals("Ana", rs.getString(1).trim());
            }
        }
    }

    @Test
    void wrongPasswordAndUnknownDatabaseAreRefused() throws Exception {
        String url = TestServer.url("CLAVES");
        // Both refusals are checked only by their shared prefix, so the test holds whatever detail
        // the server appends.
        SQLException wrong = assertThrows(SQLException.class, () -> new EngineConnection(url, "DBA", "MAL"));
        assertTrue(wrong.getMessage().startsWith("Acceso denegado."), wrong.getMessage());
        String unknown = TestServer.url("NO_EXISTE");
        SQLException refused = assertThrows(SQLException.class, () -> new EngineConnection(unknown, "ANA", "x"));
        assertTrue(refused.getMessage().startsWith("Acceso denegado."), refused.getMessage());
    }

    @Test
    void usersGetTheGrantsOfTheirGroup() throws Exception {
        String url = TestServer.url("GRUPOS");
        try (Connection c = new EngineConnection(url, "DBA", "SQL"); Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE TARIFAS (TARIFA INTEGER NOT NULL, PRIMARY KEY (TARIFA))");
            st.executeUpdate("INSERT INTO TARIFAS (TARIFA) VALUES (7)");
            // VENTAS, with a NULL password and MAXCONN=0, only holds the SELECT grant; PEPE
            // reaches it through USERGROUP while LOLA gets no group.
            st.executeUpdate("CREATE USER VENTAS,NULL SET NAME='Ventas',MAXCONN=0");
            st.executeUpdate("GRANT SELECT ON TARIFAS TO VENTAS");
            for (String user : new String[] { "PEPE", "LOLA" }) {
                // Only the password is bound as a parameter; the user name is spliced into the
                // statement text, which these fixed literals allow.
                try (java.sql.PreparedStatement ps = c.prepareStatement("CREATE USER " + user + ",? SET NAME='" + user
                        + "',MAXCONN=2" + (user.equals("PEPE") ? ",USERGROUP='VENTAS'" : ""))) {
                    ps.setObject(1, "clave");
                    ps.executeUpdate();
                }
            }
        }
        try (Connection c = new EngineConnection(url, "PEPE", "clave"); Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT TARIFA FROM TARIFAS")) {
            assertTrue(rs.next());
            assertEquals(7, rs.getInt(1));
        }
        try (Connection c = new EngineConnection(url, "LOLA", "clave"); Statement st = c.createStatement()) {
            // LOLA's login itself succeeds; the refusal comes on the query and carries her name.
            SQLException refused = assertThrows(SQLException.class, () -> st.executeQuery("SELECT TARIFA FROM TARIFAS"));
            assertTrue(refused.getMessage().startsWith("Acceso denegado: LOLA"), refused.getMessage());
        }
    }

    @Test
    void userConnectionsStopAtTheirLimit() throws Exception {
        try (Connection c = new EngineConnection(TestServer.url("LIMITES"), "DBA", "SQL");
                java.sql.PreparedStatement ps = c.prepareStatement("CREATE USER EVA,? SET NAME='Eva',MAXCONN=1")) {
            ps.setObject(1, "eva");
            ps.executeUpdate();
        }
        String url = TestServer.url("LIMITES");
        try (Connection first = new EngineConnection(url, "EVA", "eva")) {
            // With MAXCONN=1 and the first connection still open, the second login must fail with
            // the limit message.
            SQLException refused = assertThrows(SQLException.class, () -> new EngineConnection(url, "EVA", "eva"));
            assertTrue(refused.getMessage().startsWith("El número máximo de conexiones es 1."), refused.getMessage());
        }
        // Right after the close the server may still count the old session, so the reopen goes
        // through the retrying helper.
        openOnceReleased(url).close();
        // The refusals for the limit are no failed logins of the machine: it is not blocked after ten.
        try (Connection first = openOnceReleased(url)) {
            // MAX_FAILURES limit refusals in a row; the successful open on the next line proves
            // they did not block the host.
            for (int i = 0; i < HostGuard.MAX_FAILURES; i++) assertThrows(SQLException.class, () -> new EngineConnection(url, "EVA", "eva"));
        }
        openOnceReleased(url).close();
    }

    /** The server lets a closed connection go when its handler ends, a moment after the client's close. */
    private static Connection openOnceReleased(String url) throws Exception {
        // Up to 51 attempts with 50 pauses of 100 ms, about five seconds in all; any refusal other
        // than the limit is rethrown at once.
        for (int i = 0;; i++) {
            try {
                return new EngineConnection(url, "EVA", "eva");
            } catch (SQLException limit) {
                if (i == 50 || !limit.getMessage().startsWith("El número máximo")) throw limit;
                Thread.sleep(100);
            }
        }
    }

    @Test
    void replicaStreamsAreNoFailedLogins() throws Exception {
        // Each code-32 stream is closed by the server without a reply (read gives -1);
        // MAX_FAILURES of them followed by a working login show none were counted as failures.
        for (int i = 0; i < HostGuard.MAX_FAILURES; i++) {
            try (Socket socket = connect(TestServer.get(), 32)) {
                assertEquals(-1, socket.getInputStream().read());
            }
        }
        new EngineConnection(TestServer.url("REPLICAS"), "DBA", "SQL").close();
    }

    @Test
    void theMachinesFileOfADatabaseGetsEachUserAndMachine() throws Exception {
        String url = TestServer.url("MAQUINAS");
        // This login happens before hosts.txt exists, so the file later holds exactly one line,
        // from the second login.
        new EngineConnection(url, "DBA", "SQL").close();
        // Written only where the file exists.
        Path hosts = Files.createFile(Path.of(TestServer.DATA, "MAQUINAS", "hosts.txt"));
        new EngineConnection(url, "DBA", "SQL").close();
        assertEquals(List.of("DBA 127.0.0.1"), Files.readAllLines(hosts));
    }

    @Test
    void aLoginToACompanyYearGoesToTheMachinesFileOfItsMainDatabase() throws Exception {
        // The main database with its company's first year (GEST_CREAR_EMPRESA) and a user granted it, over the server.
        DatabaseServer.registerProcedures();
        // The connection is stored in the shared CompanyCreationTest.main field before create(1)
        // and the UserAdminTest calls run.
        Connection main = CompanyCreationTest.main = new EngineConnection(TestServer.url("MAQGEST"), "DBA", "SQL");
        main.setAutoCommit(false);
        BaseMenu.createTables(main, "/apl/gest/prog/principal.sql");
        CompanyCreationTest.execute(main, "INSERT INTO EMPRESAS (CODIGO,NOMBRE) VALUES (?,?)", 1, "Uno");
        main.commit();
        CompanyCreationTest.create(1);
        UserAdminTest.call(main, "CREATE", "ANA", "Ana", null, "clave", true, 5, null, null, null, false, false, true);
        UserAdminTest.call(main, "GRANT", "ANA");
        main.close();
        // Both machine files are created only after setup, so their contents come solely from
        // ANA's login below.
        Path mainHosts = Files.createFile(Path.of(TestServer.DATA, "MAQGEST", "hosts.txt"));
        Path yearHosts = Files.createFile(Path.of(TestServer.DATA, "MAQGEST_2026_1", "hosts.txt"));
        // The year checks ANA against the users of its main database, whose machines file gets the line.
        new EngineConnection(TestServer.url("MAQGEST_2026_1"), "ANA", "clave").close();
        assertEquals(List.of("ANA 127.0.0.1"), Files.readAllLines(mainHosts));
        assertEquals(List.of(), Files.readAllLines(yearHosts));
    }

    @Test
    void statusConnectionReportsTheSessions() throws Exception {
        // Opening c first gives the status a live ESTADO session owned by DBA to report.
        try (Connection c = new EngineConnection(TestServer.url("ESTADO"), "DBA", "SQL");
                Socket socket = connect(TestServer.get(), 22)) {
            BufferedPacketReader in = reader(socket);
            assertEquals(22, in.readByte());
            assertTrue(in.readString().startsWith("Sesiones: "));
            int keys = in.readInt();
            boolean found = false;
            for (int i = 0; i < keys; i++) {
                // The non-short-circuit & makes readInt run for every key even when the name does
                // not match, keeping the reader aligned with the next key.
                found |= in.readString().startsWith("ESTADO;DBA;") & in.readInt() > 0;
            }
            assertTrue(found);
        }
    }

    @Test
    void monitorOnLoopbackAnswersItsCommands() throws Exception {
        try (Socket socket = connect(TestServer.get(), 17)) {
            BufferedPacketReader in = reader(socket);
            assertEquals(17, in.readByte());
            // A monitor connection is answered with its own code 17 and then an unsolicited status
            // message (22).
            assertEquals(22, in.readByte());
            assertTrue(readStatus(in).contains("Servicios: 1"));
            BufferedPacketWriter out = writer(socket);
            // Writing 22 asks for a status; session-change messages may arrive first, so messages
            // are skipped until a 22 comes back.
            out.writeByte(22);
            out.flush();
            int code;
            do {
                code = skipMessage(in);
            } while (code != 22);
            // The server's output reaches the monitor a line a message.
            new LogPrintStream(TestServer.get()).println("Copia terminada");
            // skipMessage leaves the text of a 21 unread, which is why the next readString gets
            // the printed line.
            do {
                code = skipMessage(in);
            } while (code != 21);
            assertEquals("Copia terminada", in.readString());
        }
    }

    @Test
    void serverCallsOfTheDriverRunOnlyInProcess() throws Exception {
        // The server is started first so the host-less URL below, which runs the engine in
        // process, finds it running.
        TestServer.get();
        try (EngineConnection c = new EngineConnection("jdbc:bd4://EXTRAS", "DBA", "SQL");
                Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE NOTAS (ID INTEGER NOT NULL, PRIMARY KEY (ID))");
            st.executeUpdate("CREATE USER ANA,'clave' SET NAME='Ana'");
            c.checkAdmin();
            assertTrue(c.hasFile("NOTAS"));
            assertTrue(lib.util.PasswordHash.matches(c.loadFile("ANA"), "clave"));
            java.util.concurrent.atomic.AtomicBoolean ran = new java.util.concurrent.atomic.AtomicBoolean();
            // get() blocks until the submitted task has run, so ran is set before the assertion.
            c.submitTask(() -> ran.set(true)).get();
            assertTrue(ran.get());
        }
        try (EngineConnection c = new EngineConnection(TestServer.url("EXTRAS"), "DBA", "SQL")) {
            // checkAdmin passes over the network too; only the file call is refused there.
            c.checkAdmin();
            SQLException refused = assertThrows(SQLException.class, () -> c.hasFile("NOTAS"));
            assertEquals("Operación no disponible en esta conexión.", refused.getMessage());
        }
    }

    @Test
    void adminConnectionNeedsTheDbaPassword() throws Exception {
        // Code 11 expects a user and password right after the header; a wrong password is answered
        // with 10 and a message.
        try (Socket socket = connect(TestServer.get(), 11)) {
            BufferedPacketWriter out = writer(socket);
            out.writeString("DBA");
            out.writeString("MAL");
            out.flush();
            BufferedPacketReader in = reader(socket);
            assertEquals(10, in.readByte());
            assertTrue(in.readString().startsWith("Acceso denegado."));
        }
        try (Socket socket = connect(TestServer.get(), 11)) {
            BufferedPacketWriter out = writer(socket);
            out.writeString("DBA");
            out.writeString("SQL");
            // The status request is written together with the credentials, so after the 11 the
            // server sends a 22 status.
            out.writeByte(22);
            out.flush();
            BufferedPacketReader in = reader(socket);
            assertEquals(11, in.readByte());
            assertEquals(22, in.readByte());
            assertTrue(readStatus(in).startsWith("Sesiones: "));
        }
    }

    @Test
    void hostIsBlockedAfterRepeatedFailures() throws Exception {
        TestServer.get();
        // Port 0 takes a free port from the system, read back with getPort(), so this server does
        // not collide with the shared one.
        MonitorServer server = MonitorServer.start(0);
        lib.util.Threads.start(server::acceptConnections);
        try {
            for (int i = 0; i < HostGuard.MAX_FAILURES; i++) {
                try (Socket socket = new Socket("127.0.0.1", server.getPort())) {
                    // Four bytes that do not form the expected header make each of these
                    // connections a failed attempt from 127.0.0.1.
                    socket.getOutputStream().write(new byte[] { 1, 2, 3, 4 });
                    socket.getInputStream().read();
                }
            }
            String url = "jdbc:bd4://127.0.0.1:" + server.getPort() + "/CLAVES";
            SQLException blocked = assertThrows(SQLException.class, () -> new EngineConnection(url, "DBA", "SQL"));
            // After MAX_FAILURES such attempts even a valid DBA login to an existing database is
            // refused as blocked.
            assertTrue(blocked.getMessage().startsWith("Acceso bloqueado desde 127.0.0.1"), blocked.getMessage());
        } finally {
            // stop() in finally shuts the extra server down even when an assertion fails.
            server.stop();
        }
    }

    /** Opens a connection of the given kind: header (magic, version 17) and code. */
    private static Socket connect(MonitorServer server, int code) throws IOException {
        Socket socket = new Socket("127.0.0.1", server.getPort());
        OutputStream out = socket.getOutputStream();
        // 3028 is sent as two big-endian bytes: 3028 >> 8 = 11 and 3028 - 2816 = 212, which is -44
        // as a byte; the version 17 follows as 0 and 17, then the code.
        out.write(new byte[] { (byte)(3028 >> 8), (byte)3028, 0, 17, (byte)code });
        out.flush();
        return socket;
    }

    private static BufferedPacketReader reader(Socket socket) throws IOException {
        return new BufferedPacketReader(new InputChannel(socket.getInputStream()));
    }

    private static BufferedPacketWriter writer(Socket socket) throws IOException {
        return new BufferedPacketWriter(new OutputChannel(socket.getOutputStream()));
    }

    /**
     * Reads one monitor message (20 session change, 22 status) and returns its code; of a 21 (a
     * line of output) only the code is read.
     */
    private static int skipMessage(BufferedPacketReader in) throws IOException {
        int code = in.readByte();
        if (code == 20) {
            in.readInt();
            in.readString();
        } else if (code != 21) {
            // Any code other than 20, 21 or 22 fails here instead of leaving the stream misread.
            assertEquals(22, code);
            readStatus(in);
        }
        return code;
    }

    /** The rest of a status message (22): the status line, returned, and the session counts. */
    private static String readStatus(BufferedPacketReader in) throws IOException {
        String status = in.readString();
        // The count read first gives the number of key and count pairs that follow, each read and
        // dropped to reach the end of the message.
        for (int keys = in.readInt(); keys > 0; keys--) {
            in.readString();
            in.readInt();
        }
        return status;
    }
}
