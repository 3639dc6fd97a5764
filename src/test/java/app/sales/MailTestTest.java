/*
 * Runs the menu's PRO_MAILTEST process against a local SmtpSink, using settings that exist only in
 * a DataRow, then checks the recorded SMTP session and the status line. The AppContext2 proxy
 * records showStatus messages and turns handleError into an AssertionError, so a failure reported
 * by the process fails the test.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import lib.util.SmtpSink;

/** The mail test of the settings windows: the menu's MailTest process mails the sender with the settings shown. */
class MailTestTest {

    @Test
    void theMailTestSendsToTheSenderWithTheUnsavedSettings() throws Exception {
	try (SmtpSink sink = new SmtpSink()) {
	    List<String> status = new ArrayList<>();
	    AppContext2 context = (AppContext2) Proxy.newProxyInstance(getClass().getClassLoader(),
		    new Class<?>[] { AppContext2.class }, (p, m, args) -> switch (m.getName()) {
		    case "showStatus" -> status.add((String) args[0]);
		    case "handleError" -> throw new AssertionError((Throwable) args[0]);
		    default -> null;
		    });
	    ImportWindow process = (ImportWindow) new ReleaseMenuCatalog().create("PRO_MAILTEST", context);
	    DataRow settings = new DataRow();
	    settings.set("MAILFROM", "tienda@example.com");
	    settings.set("MAILSMTP", "localhost");
	    // The port is the sink's own, given as a string as the other settings are.
	    settings.set("MAILPORT", String.valueOf(sink.port()));
	    settings.set("MAILTRUST", Boolean.FALSE);
	    settings.set("MAILUSER", "tienda");
	    settings.set("MAILPASS", "clave");
	    process.load(settings);
	    // Waits up to 10 seconds for the sink to record a session started by load.
	    String session = sink.sessions.poll(10, TimeUnit.SECONDS);
	    assertTrue(session.contains("RCPT TO:<tienda@example.com>"), session);
	    // SASL PLAIN credentials are an empty authorization id, then the user and then the
	    // password, each preceded by NUL, in base64. Finding them shows the login used MAILUSER
	    // and MAILPASS.
	    String auth = Base64.getEncoder().encodeToString("\0tienda\0clave".getBytes(StandardCharsets.UTF_8));
	    assertTrue(session.contains(auth), session);
	    // Exactly one status message: the confirmation naming MAILFROM as the recipient.
	    assertEquals(List.of("Se ha enviado un e-mail de prueba a tienda@example.com."), status);
	}
    }
}
