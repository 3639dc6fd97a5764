/*
 * Calls the stored procedure named in YearClosing with the account, the rebuild flag and the purge
 * choice, showing each result row's first column as progress while the task runs. If the task is
 * still running afterwards, it closes the main connection and restarts the application context.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class YearClosingTask extends TaskBase
  {
  private boolean rebuildFlag;
  
  YearClosingDialog parent;

  YearClosingTask(YearClosingDialog parent, boolean rebuildFlag)
    {
    super(parent.parent);
    this.parent=parent;
    this.rebuildFlag=rebuildFlag;
    }

  @Override
  public void execute()
      throws EOFException, FileNotFoundException,
             InterruptedIOException, SocketException, SQLException
    {
    // Parameter order must match the procedure: account, rebuild flag, then purge choice.
    try (PreparedStatement st=getConnection().prepareStatement("CALL "+parent.parent.procedureName+" (?,?,?)"))
      {
      st.setFetchSize(1);
      int i=1;
      st.setObject(i++,parent.accountField.getObject());
      st.setObject(i++,rebuildFlag);
      st.setObject(i++,parent.purgeCheckBox.getObject());
      ResultSet rs=st.executeQuery();
      while (isRunning()&&rs.next())
        showProgress(rs.getString(1));
      }
    // A stopped task skips the restart; an error while closing the main connection is ignored, so
    // the restart still runs.
    if (isRunning())
      {
      // Cerramos la conexión principal antes de recargar.
      try { parent.getContext().getConnection().close(); }
        catch (SQLException sqle) {}
      parent.getContext().restart();
      }
    }
  }
