/*
 * Checks the ticket-sending service through a database procedure call that returns an error text
 * and a count of pending tickets, then reports the result in a loop of dialogs. With no error, the
 * user sees the pending count and can check again or stop. With an error, the stack-trace part is
 * cut from the message shown, and the user can check again, report the full error text, or stop.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import lib.util.Errors;

/**
 * Ventana de comprobación del envío de tickets por TicketBAI.
 */
public class TicketBaiSenderDialog extends ImportWindow {

  /**
   * Crea una nueva instancia de TicketBaiSenderDialog.
   * @param session Sesión.
   */
  public TicketBaiSenderDialog(AppContext2 session) {
    super(session, "TicketBAI - Envío de tickets");
  }

  @Override
  public void run() throws ValidationException, EOFException,
    FileNotFoundException, InterruptedIOException, SocketException {
    // Each pass queries the service afresh; only a choice to check again loops, and every other
    // answer returns.
    while (true) {
      String[] error = new String[1];
      Integer[] pending = new Integer[1];
      queryStatus(error, pending);
      if (error[0] == null) {
        if (!"Comprobar envío".equals(Dialogs.choose(getContext(), "TicketBAI - Envío de tickets",
          "El servicio de envío de tickets está funcionando."
          + "\n\nTickets pendientes de envío: " + pending[0], new String[] {"Aceptar",
          "Comprobar envío"}, Dialogs.INFORMATION))) {
          return;
        }
      }
      else {
        String message = error[0];
        // Text from the #StackTrace# marker onward is hidden, along with any newlines just before
        // it. For example, "Timeout\n\n#StackTrace#..." shows as "Timeout".
        int stackTracePos = error[0].indexOf("#StackTrace#");
        if (stackTracePos >= 0) {
          // Si la línea anterior es vacía, no imprimirla
          while ((stackTracePos > 0) && (message.charAt(stackTracePos - 1) == '\n')) {
            stackTracePos--;
          }
          message = error[0].substring(0, stackTracePos);
        }
        String[] options = {
          "No hace falta",
          "Sí, comprobar",
          "Enviar error",};
        String question = message + "\n¿Desea comprobar de nuevo el servicio?";
        switch (Dialogs.choose(getContext(), "TicketBAI - Envío de tickets",
          question, options, Dialogs.ERROR)) {
          case "Sí, comprobar":
            continue;
          // Reports the whole error text, stack trace included, then falls through to the return.
          case "Enviar error":
            Errors.report(new Exception(error[0]));
          default:
            return;

        }
      }
    }
  }

  /**
   * Consulta el estado del servicio de envío de tickets.
   * @param error Texto del error registrado.
   * @param pending Número de tickets pendientes de envío.
   */
  private void queryStatus(String[] error, Integer[] pending) throws
    ValidationException, EOFException, FileNotFoundException,
    InterruptedIOException, SocketException {
    // Results come back through the caller's one-element arrays, since the lambda cannot assign
    // local variables. ERROR and PENDIENTE are read from the first row, and a null ERROR means the
    // service is running.
    execute(() -> {
      try (PreparedStatement statement = getContext().getConnection().
        prepareStatement("CALL TBAI_TPVRUN")) {
        ResultSet result = statement.executeQuery();
        result.next();
        error[0] = result.getString("ERROR");
        pending[0] = (Integer) result.getObject("PENDIENTE");
      }
    });
  }

}
