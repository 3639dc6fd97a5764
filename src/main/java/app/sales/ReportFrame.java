package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;

/** Ventana con el formulario de un proceso.
 */
public class ReportFrame extends JobFrame
{
  final ReportJob owner;

/** Crea la ventana asociada a un proceso.
 */
  public ReportFrame(ReportJob owner)
  {
    super(owner.getOwner(), owner.getTitle());
    this.owner= owner;
    setFrameIcon(Icons.REPORT);
    setStayOpen(false);
    // The first frame or dialog created for a job becomes its window, and later ones are never
    // registered. execute() shows the registered one.
    if (owner.frame == null && owner.dialog == null)
      owner.frame= this;
  }

  @Override
  public void runProcess()
    throws EOFException, FileNotFoundException, InterruptedIOException,
      SocketException, SQLException
  {
    checkSelection();
    // The form's values become the job parameters.
    owner.launch(getParams());
  }

/** Comprueba la selección del formulario antes de lanzar el proceso; la rechaza con una excepción.
 */
  public void checkSelection()
    throws EOFException, FileNotFoundException, InterruptedIOException,
      SocketException, SQLException
  {
  }
}
