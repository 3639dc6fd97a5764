/*
 * Sends notification mails asynchronously through one process-wide SmtpMailer installed by
 * configure. configure and currentMailer hold a guard from the shared GuardFactory while touching
 * the mailer field. Each send reads the current mailer first and does nothing when none is
 * configured. Subjects get the unit name appended, and delivery runs on its own thread, where
 * failures are only printed.
 */
package lib.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.StringTokenizer;

public class MailNotifier {

    /**
     * Guard source serialising access to mailer between configure and currentMailer.
     */
    private static final GuardFactory connections = new GuardFactory();

    /**
     * Holds the initials passed to send as the sender; configure sets it only when it builds a
     * mailer.
     */
    private static String sender; // Inicial del remitente

    private static SmtpMailer mailer;

    public static void sendNotification(String subject, String content) {
        SmtpMailer m = currentMailer();
        if (m != null) {
            sendAsync(m, subject, content);
        }
    }

    public static void sendNotification(String subject, File file) {
        SmtpMailer m = currentMailer();
        if (m != null) {
            // The mail body is at most the first 100 lines of the file, or the error text if
            // reading fails.
            String s = readFileHead(file);
            sendAsync(m, subject, s);
        }
    }

    private static void sendAsync(SmtpMailer m, String subject, String content) {
        String unidad = AppInfo.getUnitName();
        if (unidad != null) {
            // Example: subject "Backup" with unit "U1" becomes "Backup / U1"; a null subject
            // becomes just "U1".
            if (subject == null) {
                subject = unidad;
            } else {
                subject += " / " + unidad;
            }
        }
        // The lambda needs an effectively final variable, and subject is reassigned above.
        final String subjectCopy = subject;
        Threads.start(() -> {
            try {
                m.send(sender, subjectCopy, content);
            } catch (Exception ex) {
                System.out.println("MailNotification error: " + ex);
            }
        });
    }

    private static String readFileHead(File file) {
        try (BufferedReader br = Files.newBufferedReader(file.toPath())) {
            StringBuilder ret = new StringBuilder();
            // Copiamos como máximo las 100 primeras líneas del fichero
            for (int i = 0; i < 100; ++i) {
                String t = br.readLine();
                if (t == null) {
                    break;
                }
                ret.append(t).append('\n');
            }
            return ret.toString();
        } catch (IOException ex) {
            // Read errors become the mail body instead of propagating to the caller.
            return ex.toString();
        }
    }

    public static SmtpMailer currentMailer() {
        try (Guard g = connections.acquire()) {
            return mailer;
        }
    }

    public static void configure(String host, Integer port, String username, byte[] encryptedPassword, String sender_, boolean dry, String email, String initials) {
        try (Guard g = connections.acquire()) {
            // Any missing required value clears the mailer, which turns notifications off; port
            // and sender_ are passed on without checks.
            if (host == null || username == null || encryptedPassword == null || email == null || initials == null) {
                mailer = null;
            } else {
                mailer = new SmtpMailer(host, port, username, encryptedPassword, sender_, dry, email);
                sender = initials;
            }
        }
    }

    /**
     * Enmascara la parte local de cada dirección de una lista separada por ';', salvo su primer carácter
     *
     * @param nn Lista de direcciones
     * @return La lista enmascarada
     */
    public static String maskEmails(String nn) {
        if (nn == null) {
            return null;
        }
        StringTokenizer t = new StringTokenizer(nn, ";");
        StringBuilder ret = new StringBuilder();
        while (t.hasMoreTokens()) {
            if (ret.length() > 0) {
                ret.append(';');
            }
            String s = t.nextToken().trim();
            int i = s.indexOf('@');
            for (int j = 0, len = s.length(); j < len; j++) {
                char c = s.charAt(j);
                ret.append((j == 0 || j >= i) ? c : '*');

            }
        }
        return ret.toString();
    }

}
