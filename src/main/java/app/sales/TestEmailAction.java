/*
 * Sends a fixed test message to the single address passed in, using the currently configured
 * mailer. A missing mailer and any IOException from sending are both reported as SQLException.
 */
package app.sales;

import java.io.IOException;
import java.sql.SQLException;

import lib.util.MailNotifier;
import lib.util.SmtpMailer;
import lib.util.Errors;
import lib.util.XArray;

public class TestEmailAction extends bd4.jdbc.Procedure { 
  /**
   *   @param values
   *     < 'email'
   */
  @Override
  public void execute(XArray values) throws SQLException {
    assert values.size()==1;

    String toAddress = values.getString(0);

    try {
      SmtpMailer M = MailNotifier.currentMailer();
      // A null mailer means e-mail notifications are not set up, so the error is raised before any
      // send.
      if (M==null) 
        throw new SQLException(
            "No se ha configurado el env\u00edo de notificaciones por e-mail.");
      M.send(toAddress, 
          "Comprobaci\u00f3n de e-mail", 
          "Si ha recibido este mensaje es porque su direcci\u00f3n de e-mail es correcta.");
    } catch (IOException X) {
      throw Errors.toSQLException(X);
    }
  }
}
