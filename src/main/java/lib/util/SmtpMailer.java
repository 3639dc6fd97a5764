/*
 * Turns the stored mail settings into a JavaMail session and opens SMTP connections with it.
 * connect() builds the properties, authenticates when a user is set and hands the live transport
 * to a MailSession; send() does the same for a single mail. isConfigured, validate and connect all
 * apply one check on host and sender.
 */
package lib.util;

import java.io.IOException;
import java.net.SocketException;
import java.util.Properties;

import jakarta.mail.Authenticator;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;

/**
 * An SMTP account from the mail settings (MAILSMTP, MAILPORT, MAILUSER, MAILPASS, MAILSECUR,
 * MAILTRUST, MAILFROM, MAILBCC). MAILSECUR is T for STARTTLS, S for SSL and null for none; the
 * port defaults to 587, 465 and 25 for them. The password is stored as Codec.toBytes gives it.
 */
public class SmtpMailer {

    private static final String NOT_CONFIGURED = "No se ha configurado el servidor de correo o el remitente.";

    private final String host;
    private final Integer port;
    private final String user;
    private final byte[] password;
    private final String security;
    private final boolean trustAnyCert;
    /**
     * Package-visible because MailSession reads them as the sender and the blind copy of each
     * mail; bcc may be null.
     */
    final String from;
    final String bcc;

    public SmtpMailer(String host, Integer port, String user, byte[] password, String security,
            boolean trustAnyCert, String from) {
        this(host, port, user, password, security, trustAnyCert, from, null);
    }

    public SmtpMailer(String host, Integer port, String user, byte[] password, String security,
            boolean trustAnyCert, String from, String bcc) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
        this.security = security;
        this.trustAnyCert = trustAnyCert;
        this.from = from;
        this.bcc = bcc;
    }

    /**
     * Only a host and a sender are required; a missing user just means the connection is not
     * authenticated.
     */
    public boolean isConfigured() {
        return host != null && !host.isBlank() && from != null && !from.isBlank();
    }

    public void validate() throws IOException {
        if (!isConfigured()) {
            throw new IOException(NOT_CONFIGURED);
        }
    }

    /**
     * Opens a connection to the server for sending several mails.
     */
    public MailSession connect() throws SocketException {
        if (!isConfigured()) {
            throw new SocketException(NOT_CONFIGURED);
        }
        Properties p = new Properties();
        // The default port follows the security mode: T gives 587, S gives 465, and any other
        // value, null included, gives 25 with no encryption. An explicit port always takes
        // precedence.
        int defaultPort = 25;
        if ("T".equals(security)) {
            p.put("mail.smtp.starttls.enable", "true");
            // STARTTLS is required, not just offered, so a server that cannot upgrade the
            // connection makes connect() fail.
            p.put("mail.smtp.starttls.required", "true");
            defaultPort = 587;
        } else if ("S".equals(security)) {
            p.put("mail.smtp.ssl.enable", "true");
            defaultPort = 465;
        }
        if (trustAnyCert) {
            // With "*", the SSL layer accepts the server's certificate for any host instead of
            // checking it.
            p.put("mail.smtp.ssl.trust", "*");
        }
        p.put("mail.smtp.host", host);
        p.put("mail.smtp.port", String.valueOf(port == null ? defaultPort : port));
        // Waits at most 30 seconds to connect and 60 seconds for each read.
        p.put("mail.smtp.connectiontimeout", "30000");
        p.put("mail.smtp.timeout", "60000");
        Authenticator authenticator = null;
        if (user != null && !user.isEmpty()) {
            p.put("mail.smtp.auth", "true");
            // The password is decoded once, when the connection is set up; when a user is set but
            // the password is null, an empty password is sent.
            String pass = password == null ? "" : Codec.decode(password);
            authenticator = new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(user, pass);
                }
            };
        }
        Session session = Session.getInstance(p, authenticator);
        try {
            Transport transport = session.getTransport("smtp");
            // connect() with no arguments takes the host, port and credentials from the session
            // properties and the authenticator.
            transport.connect();
            return new MailSession(this, session, transport);
        } catch (MessagingException ex) {
            throw MailSession.toSocketException(ex);
        }
    }

    /**
     * Sends one mail over a connection of its own. A body starting with '<' is sent as HTML.
     */
    public void send(String to, String subject, String body, Attachment... attachments) throws SocketException {
        // try-with-resources closes the connection after the mail, also when sending fails.
        try (MailSession session = connect()) {
            session.send(to, subject, body, attachments);
        }
    }
}
