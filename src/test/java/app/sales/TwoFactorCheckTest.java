package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.JdbcContext;
import bd4.jdbc.LDriver;
import bd4.jdbc.XDriver;
import lib.util.SmtpSink;

/**
 * Two-factor login: a user with an e-mail and DAYS2FA who logs in from another machine gets a code
 * mailed through the server's SMTP server, which CALL CHECK_2FA checks as LoginDialog does; the
 * machine is then known, and opens the user's years. The server's own machine needs no code.
 */
class TwoFactorCheckTest {

    @BeforeAll
    static void registerProcedures() {
        // As ProcedureRegistry.registerAll, which DatabaseServer.main runs, registers it.
        XDriver.addProcedure("CHECK_2FA", TwoFactorCheck.class);
    }
    private static final Pattern CODE = Pattern.compile("2FA:  (\\d{4})");

    /** A user with an e-mail and DAYS2FA in the main database DB, and the database of one of its years. */
    private static void userWithTwoFactor(String database) throws Exception {
        try (Connection c = new EngineConnection(TestServer.url(database), "DBA", "SQL");
                PreparedStatement ps = c.prepareStatement(
                        "CREATE USER ANA,? SET NAME='Ana',MAXCONN=2,EMAIL='ana@example.com',DAYS2FA=30");
                Statement st = c.createStatement()) {
            ps.setObject(1, "clave");
            ps.executeUpdate();
            st.executeUpdate("CREATE DATABASE " + database + "_2026_1");
        }
        // The year holds the user with its name alone, as the copies of a year make it (Procedure.copyUsers).
        try (Connection c = new EngineConnection(TestServer.url(database + "_2026_1"), "DBA", "SQL"); Statement st = c.createStatement()) {
            st.executeUpdate("CREATE USER ANA SET NAME='Ana',USERGROUP=NULL");
        }
    }

    @Test
    void onTheServersOwnMachineNoCodeIsAsked() throws Exception {
        userWithTwoFactor("DOBLELOCAL");
        // The client sends its machine's identity, which the server knows as its own.
        try (Connection c = new EngineConnection(TestServer.url("DOBLELOCAL"), "ANA", "clave")) {
            assertNull(check(c, null)[0]);
        }
        try (Connection year = new EngineConnection(TestServer.url("DOBLELOCAL_2026_1"), "ANA", "clave")) {
            assertNull(check(year, null)[0]);
        }
    }

    @Test
    void aCodeMailedOnLoginFromAnotherMachineOpensItsYearsWithoutAnother() throws Exception {
        userWithTwoFactor("DOBLE");
        String otherMachine = Base64.getEncoder().encodeToString(new byte[] { 2, 0, 0, 0, 0, 7 });
        try (SmtpSink sink = new SmtpSink()) {
            Files.writeString(Path.of(TestServer.DATA, "backup.txt"), String.join("\n",
                    "MAILSMTP=127.0.0.1", "MAILPORT=" + sink.port(), "MAILUSER=servidor",
                    "MAILPASS=" + Base64.getEncoder().encodeToString("clave".getBytes(StandardCharsets.UTF_8)),
                    "MAILSECUR=N", "MAILFROM=servidor@example.com", "MAILTO=admin@example.com"),
                    StandardCharsets.ISO_8859_1);
            BackupJob.reconfigure(() -> { }, () -> { });
            // The server's login of a client of that machine (ClientHandler), and the connection of its session.
            DbSession login = LDriver.openSession("DOBLE", "ANA", null, null, "otro-pc", null);
            login.connectWithPassword("clave", otherMachine);
            Connection c = new JdbcContext(null, "DOBLE", "ANA", new WeakReference<>(login)).getConnection();
            String first = code(sink);
            assertEquals("a**@example.com", check(c, null)[0]);
            String[] wrong = check(c, first.equals("0000") ? "1111" : "0000");
            assertEquals("El c\u00f3digo 2FA es incorrecto.", wrong[1]);
            // A wrong code mails a new one.
            String second = code(sink);
            assertNull(check(c, second)[0]);
            try (Statement st = c.createStatement();
                    ResultSet rs = st.executeQuery("SELECT NAME FROM SYS.USERS WHERE LOGIN = 'ANA'")) {
                rs.next();
                assertEquals("Ana", rs.getString(1).trim());
            }
            login.close();
            // The machine passed: its year opens with no code, where none could be made.
            DbSession year = LDriver.openSession("DOBLE_2026_1", "ANA", null, null, "otro-pc", null);
            year.connectWithPassword("clave", otherMachine);
            assertNull(year.getAuthCode());
            year.close();
        } finally {
            Files.delete(Path.of(TestServer.DATA, "backup.txt"));
            BackupJob.reconfigure(() -> { }, () -> { });
        }
    }

    private static String code(SmtpSink sink) throws InterruptedException {
        String mail = sink.sessions.poll(30, TimeUnit.SECONDS);
        assertNotNull(mail);
        Matcher m = CODE.matcher(mail);
        assertEquals(true, m.find(), mail);
        return m.group(1);
    }

    /** CALL CHECK_2FA, with the code or without it: EMAIL and ERROR. */
    private static String[] check(Connection c, String code) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(code == null ? "CALL CHECK_2FA" : "CALL CHECK_2FA (?)")) {
            if (code != null) {
                ps.setObject(1, code);
            }
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return new String[] { rs.getString("EMAIL"), rs.getString("ERROR") };
            }
        }
    }
}
