package app.sales;

import lib.util.Codec;
import lib.util.SmtpMailer;

/**
 * The mail test of the settings windows (code MailTest): with the mail settings that the window
 * shows, not yet saved, a message is sent to the sender's own address.
 */
public class MailTest extends ImportWindow {

    public MailTest(AppContext2 context) {
	super(context, "Prueba de e-mail");
    }

    /** @param settings the columns MAILFROM, MAILBCC, MAILSMTP, MAILPORT, MAILSECUR, MAILTRUST, MAILUSER, MAILPASS */
    @Override
    public void load(DataRow settings) {
	execute(() -> {
	    String from = settings.getString("MAILFROM");
	    String password = settings.getString("MAILPASS");
	    SmtpMailer mailer = new SmtpMailer(settings.getString("MAILSMTP"), settings.getInteger("MAILPORT"),
		    settings.getString("MAILUSER"), password == null ? null : Codec.toBytes(password),
		    settings.getString("MAILSECUR"), settings.getBoolean("MAILTRUST"), from, settings.getString("MAILBCC"));
	    mailer.validate();
	    mailer.send(from, "Prueba de e-mail", "Mensaje de prueba de la configuración del envío de e-mail.");
	    context.showStatus("Se ha enviado un e-mail de prueba a " + from + ".");
	});
    }
}
