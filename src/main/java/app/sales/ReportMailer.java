/*
 * Emails a generated report. execute unpacks the call parameters and looks up the template by
 * name. sendReport then has a ReportGenerator produce the PDF and an optional second file, mails
 * them through the generator's mailer and reports the send back to the generator. Both files are
 * deleted afterwards whether sending worked or not, and the attachment names are built from the
 * subject.
 */
package app.sales;

import bd4.jdbc.Procedure;

import java.io.File;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import lib.io.FileUtils;
import lib.util.Attachment;
import lib.util.Errors;
import lib.util.SmtpMailer;
import lib.util.XArray;
import lib.util.XMap;

/**
 * Envía mediante e-mail el fichero generado.
 */
public class ReportMailer extends Procedure {

  @Override
  public void execute(XArray parameters) throws SQLException {
    Iterator<Object> iterator = parameters.iterator();
    // Parameter order: template name, query parameters, provider and buyer byte arrays, sign flag,
    // recipient, subject and message.
    ReportTemplate template = (ReportTemplate)lookup((String)iterator.next());
    XMap queryParams = (XMap)iterator.next();
    byte[] provider = (byte[])iterator.next();
    byte[] buyer = (byte[])iterator.next();
    boolean sign = (Boolean)iterator.next();
    String recipient = (String)iterator.next();
    String subject = (String)iterator.next();
    String message = (String)iterator.next();
    assert !iterator.hasNext();
    sendReport(template, queryParams, provider, buyer, sign, recipient,
               subject, message);
  }

  public void sendReport(ReportTemplate template, XMap queryParams,
                         byte[] provider, byte[] buyer, boolean sign,
                         String recipient, String subject, String message)
    throws SQLException {
    // A null or blank recipient fails before anything is generated.
    if (recipient == null || recipient.trim().isEmpty()) {
      throw new SQLException("No se ha indicado el destinatario.");
    }
    showProgress("Enviando e-mail...", false);
    File pdf = null;
    File attachment = null;
    try (ReportGenerator generator = new ReportGenerator()) {
      generator.attach(this);
      generator.generate(template, queryParams, provider, buyer, sign);
      pdf = generator.getOutputFile();
      attachment = generator.createAttachment(queryParams, provider, buyer);
      sendMessage(generator, pdf, attachment, recipient, subject, message);
      generator.onSent(pdf, attachment);
    } catch (Exception e) {
      throw Errors.unchecked(e);
    } finally {
      // Runs on both success and failure, so the generated files are removed in either case.
      if (pdf != null) FileUtils.deleteRecursively(pdf);
      if (attachment != null) FileUtils.deleteRecursively(attachment);
    }
  }

  private void sendMessage(ReportGenerator generator, File pdf,
      File attachment, String recipient, String subject, String message)
      throws InterruptedIOException, SocketException, SQLException {
    SmtpMailer mailer = generator.createMailer();
    // A missing mailer is reported as an SQLException instead of silently skipping the send.
    if (mailer == null) {
      throw new SQLException("El env\u00edo de e-mail no est\u00e1 configurado.");
    }
    ArrayList<Attachment> attachments = new ArrayList<Attachment>();
    attachments.add(new Attachment(pdf, pdfFileName(subject)));
    if (attachment != null) attachments.add(new Attachment(attachment,
        attachmentName(attachment, subject)));
    mailer.send(recipient, subject, message,
                attachments.toArray(new Attachment[attachments.size()]));
  }

  public static String pdfFileName(String subject) {
    return sanitizeFileName(subject) + ".pdf";
  }

  public static String attachmentName(File attachment, String subject) {
    String fileName = attachment.getName();
    // The extension is lower-cased and kept only if it is xml or xsig; anything else, including a
    // name with no dot, becomes xml.
    String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
    if (!extension.equals("xml") && !extension.equals("xsig")) extension = "xml";
    return sanitizeFileName(subject) + "." + extension;
  }

  private static String sanitizeFileName(String subject) {
    // Spaces become underscores, colons are dropped and dots become hyphens, then a leading "Nº_"
    // is cut: "Nº 12: Pedido 3.1" gives "12_Pedido_3-1".
    String stripped = subject.replace(' ', '_').replace(":", "").replace('.', '-');
    if (stripped.startsWith("N\u00ba_")) stripped = stripped.substring(3);
    return stripped;
  }
}
