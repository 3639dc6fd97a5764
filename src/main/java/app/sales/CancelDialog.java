package app.sales;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.JLabel;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import bd4.jdbc.EngineConnection;

/** Cuadro de diálogo que muestra el avance de un proceso y permite
 * cancelarlo.
 **/
class CancelDialog extends ProgressDialog
{
  private JLabel messageLabel= new Label();

  // false si se ha pedido cancelar el proceso.
  private boolean cancellable= true;

  private Connection connection;
  private CancelTimer worker;
  final ReportJob owner;

  public CancelDialog(ReportJob owner)
  {
    super(owner.getTitle());
    this.owner= owner;
    setFrameIcon(Icons.REPORT);
    worker= new CancelTimer(this, owner.getTitle());
  }

  private void setConnection(Connection con)
  {
    connection= con;
  }

  /** Define el tamaño del mensaje dinámico y muestra la ventana.
   */
  @Override
  public void showDialog()
  {
    messageLabel.setFont(UiUtil.MESSAGE_FONT);

    // Mensaje de ejemplo para calcular el tamaño.
    String sampleMsg= "12345678901234567890123456789012345678901234567890";
    // The label is sized for 50 characters, or for the title plus 12 characters when that is
    // longer, and then cleared. A 45-character title gives 57, so the title text is used.
    final int dlgWidth= owner.getTitle().length() + 12;
    if (sampleMsg.length() < dlgWidth)
      sampleMsg= owner.getTitle() + "XXXXXXXXXXXX";

    // Tamaño apropiado para el mensaje.
    messageLabel.setFont(UiUtil.MESSAGE_FONT);
    messageLabel.setText(sampleMsg);
    messageLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
    getContentPane().add(messageLabel, BorderLayout.CENTER);
    pack();
    messageLabel.setText("");
    worker.start();
    super.showDialog();
  }

  /** Pregunta si desea cancelar el proceso en curso y lo interrumpe tras una
   * respuesta afirmativa.
   * @return Siempre false.
   */
  @Override
  public boolean confirmClose()
  {
    // The question is asked only once. After a yes, closing does nothing more, and this always
    // returns false, so closing never closes the dialog here.
    if (cancellable && Dialogs.confirm(this, owner.getTitle(),
        "¿Desea cancelar el proceso?", " Sí ", " No ", Dialogs.QUESTION)) {
      cancellable= false;
      messageLabel.setText("Cancelando...");
      cancelQuery();
    }
    return false;
  }

  /**
  * Cancela la consulta en curso tras un retardo, mediante un Timer.
 */
  private void cancelQuery()
  {
    ActionListener cancelAction= e -> { try {
      // The connection is read when the timer fires, not when cancelling was requested. Until an
      // EngineConnection is present, nothing is cancelled.
      Connection c= connection;
      // Si no hay conexión todavía, no hay nada que cancelar.
      if (c instanceof EngineConnection) {
        ((EngineConnection) c).flushPending();
        messageLabel.setText("Cancelando....");
      }
    }
    catch (SQLException error) {
      showError(error);
    }
    };

    // The timer fires once, 3 seconds later, on the Swing event thread.
    Timer cancelTimer= new Timer(3000, cancelAction);
    cancelTimer.setRepeats(false);
    cancelTimer.start();
  }

  /** Cambia el texto del mensaje.
   * @param message El nuevo mensaje.
   */
  public void showMessage(String message)
  {
    // After a cancel, the next progress message throws. This stops the process at that point and
    // drops the connection.
    if (!cancellable) {
      connection= null;
      throw new RuntimeException("Se ha cancelado el proceso.");
    }
    messageLabel.setText(message);
  }
}
