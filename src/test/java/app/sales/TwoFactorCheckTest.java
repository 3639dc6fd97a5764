package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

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
import bd4.jdbc.XDriver;
import lib.util.SmtpSink;

/**
 * Two-factor login: a user with an e-mail and DAYS2FA gets a code mailed through the server's SMTP
 * server on login, and CALL CHECK_2FA checks it as LoginDialog does.
 */
class TwoFactorCheckTest {

    @BeforeAll
    static void registerProcedures() {
        // As ProcedureRegistry.registerAll, which DatabaseServer.main runs, registers it.
        XDriver.addProcedure("CHECK_2FA", TwoFactorCheck.class);
    }
    private static final Pattern CODE = Pattern.compile("2FA:  (\\d{4})");

    @Test
    void codeMailedOnLoginCompletesTheLogin() throws Exception {
        try (Connection c = new EngineConnection(TestServer.url("DOBLE"), "DBA", "SQL");
                PreparedStatement ps = c.prepareStatement(
                        "CREATE USER ANA,? SET NAME='Ana',MAXCONN=2,EMAIL='ana@example.com',DAYS2FA=30")) {
            ps.setObject(1, "clave");
            ps.executeUpdate();
        }
        try (SmtpSink sink = new SmtpSink()) {
            Files.writeString(Path.of(TestServer.DATA, "backup.txt"), String.join("\n",
                    "MAILSMTP=127.0.0.1", "MAILPORT=" + sink.port(), "MAILUSER=servidor",
                    "MAILPASS=" + Base64.getEncoder().encodeToString("clave".getBytes(StandardCharsets.UTF_8)),
                    "MAILSECUR=N", "MAILFROM=servidor@example.com", "MAILTO=admin@example.com"),
                    StandardCharsets.ISO_8859_1);
            BackupJob.reconfigure(() -> { }, () -> { });
            try (Connection c = new EngineConnection(TestServer.url("DOBLE"), "ANA", "clave")) {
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
            }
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
