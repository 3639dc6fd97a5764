/*
 * Builds and sends MIME messages over one SMTP transport that SmtpMailer.connect has already
 * connected, so several mails can share that connection until close() drops it. The sender and the
 * optional blind copy come from the mailer's fields. Every mail or file failure leaves send as a
 * SocketException.
 */
package lib.util;

import java.io.IOException;
import java.net.SocketException;
import java.util.Date;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/**
 * An open connection to the SMTP server of a SmtpMailer. Recipients are separated by ';' or ','.
 */
public final class MailSession implements AutoCloseable {

    private final SmtpMailer mailer;
    private final Session session;
    private final Transport transport;

    MailSession(SmtpMailer mailer, Session session, Transport transport) {
        this.mailer = mailer;
        this.session = session;
        this.transport = transport;
    }

    /**
     * A body starting with '<' is sent as HTML, any other as plain text.
     */
    public void send(String to, String subject, String body, Attachment... attachments) throws SocketException {
        try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(mailer.from));
            // InternetAddress.parse splits only on commas, so each ';' is turned into ',' first
            // and both separators give the same list of addresses.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to.replace(';', ',')));
            // A null or blank mailer bcc adds no BCC header; otherwise every mail also goes to
            // those hidden recipients, which are parsed like the to list.
            if (mailer.bcc != null && !mailer.bcc.isBlank()) {
                message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(mailer.bcc.replace(';', ',')));
            }
            message.setSubject(subject, "UTF-8");
            message.setSentDate(new Date());
            String text = body == null ? "" : body;
            // Leading white space is ignored, so a body of "  <p>Hi</p>" still goes out as
            // text/html; a null body is sent as empty plain text.
            String subtype = text.trim().startsWith("<") ? "html" : "plain";
            if (attachments == null || attachments.length == 0) {
                message.setText(text, "UTF-8", subtype);
            } else {
                // With attachments, the text becomes the first part of a multipart, followed by
                // one part per file carrying a.name as its file name.
                Multipart multipart = new MimeMultipart();
                MimeBodyPart textPart = new MimeBodyPart();
                textPart.setText(text, "UTF-8", subtype);
                multipart.addBodyPart(textPart);
                for (Attachment a : attachments) {
                    MimeBodyPart part = new MimeBodyPart();
                    part.attachFile(a.file);
                    part.setFileName(a.name);
                    multipart.addBodyPart(part);
                }
                message.setContent(multipart);
            }
            // sendMessage does not update the headers itself, so saveChanges must run before it;
            // getAllRecipients covers both the TO and BCC lists.
            message.saveChanges();
            transport.sendMessage(message, message.getAllRecipients());
        } catch (MessagingException | IOException ex) {
            throw toSocketException(ex);
        }
    }

    @Override
    public void close() {
        try {
            transport.close();
        } catch (MessagingException ignore) {
            // The connection is dropped either way.
        }
    }

    /**
     * Returns a SocketException as it is; any other error is wrapped with its description as the
     * message and itself as the cause, so callers catch a single type.
     */
    static SocketException toSocketException(Exception ex) {
        if (ex instanceof SocketException) {
            return (SocketException) ex;
        }
        SocketException ret = new SocketException("Error de correo: " + Errors.describe(ex));
        ret.initCause(ex);
        return ret;
    }
}
