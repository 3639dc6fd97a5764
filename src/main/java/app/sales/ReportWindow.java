/*
 * Dialog form that registers itself with its report job and launches the job with the session
 * state on calculate.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;

/** Diálogo con el formulario de un proceso.
 */
public class ReportWindow extends DataDialog
{
  final ReportJob owner;

  public ReportWindow(ReportJob owner)
  {
    super(owner.getOwner(), owner.getTitle());
    this.owner= owner;
    // Only registers if the job has no frame or dialog yet.
    if (owner.frame == null && owner.dialog == null)
      owner.dialog= this;
  }

  @Override
  public void calculate()
    throws EOFException, FileNotFoundException, InterruptedIOException,
      SocketException, SQLException
  {
    owner.launch(getSessionState());
  }
}
