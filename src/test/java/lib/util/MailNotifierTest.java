/*
 * Sends a notification through MailNotifier to a local SmtpSink and inspects the recorded session.
 * It checks the envelope addresses, the subject with security.unit appended after " / ", the body,
 * and the AUTH PLAIN credentials built from the stored password bytes. A second test leaves the
 * sender unset and checks that no mailer exists and that sending still returns normally.
 * Configuration is static, so the first test clears it and the property in finally.
 */
package lib.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class MailNotifierTest {

    @Test
    void backupNotificationReachesTheConfiguredServer() throws Exception {
        try (SmtpSink sink = new SmtpSink()) {
            // As BackupJob configures it from backup.txt: MAILPASS is Base64 of the stored bytes.
            byte[] pass = Base64.getDecoder().decode(Base64.getEncoder().encodeToString(Codec.toBytes("clave€1")));
            MailNotifier.configure("127.0.0.1", sink.port(), "copias", pass, null, false, "servidor@example.com",
                    "admin@example.com");
            System.setProperty("security.unit", "TIENDA1");
            try {
                MailNotifier.sendNotification("Backup", "Copia terminada");
                // The mail may go out on another thread, so the session is polled for up to 20
                // seconds.
                String session = sink.sessions.poll(20, TimeUnit.SECONDS);
                assertNotNull(session, "no mail arrived");
                assertTrue(session.contains("MAIL FROM:<servidor@example.com>"), session);
                assertTrue(session.contains("RCPT TO:<admin@example.com>"), session);
                assertTrue(session.contains("Subject: Backup / TIENDA1"), session);
                assertTrue(session.contains("Copia terminada"), session);
                // The AUTH PLAIN payload is NUL, user, NUL, password, in UTF-8 and then Base64;
                // the euro sign shows the stored bytes were decoded back to the original text.
                String plain = "\0copias\0clave€1";
                assertTrue(session.contains(Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8))),
                        "the stored password was not the one sent: " + session);
            } finally {
                System.clearProperty("security.unit");
                MailNotifier.configure(null, null, null, null, null, false, null, null);
            }
        }
    }

    @Test
    void aMissingSettingLeavesMailOff() {
        // The seventh argument, the sender, is null here, which is enough for currentMailer to
        // stay null.
        MailNotifier.configure("127.0.0.1", 25, "u", new byte[0], "T", false, null, "admin@example.com");
        assertNull(MailNotifier.currentMailer());
        MailNotifier.sendNotification("x", "y");
    }
}
