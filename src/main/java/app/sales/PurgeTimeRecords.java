/*
 * Deletes OPERHORAS time records dated before a given date, for one operator or for all when the
 * operator code is null, in a single transaction. execute releases statements left from an earlier
 * run, connects and begins the transaction, then deletes each selected row by operator, date and
 * start time before committing.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import bd4.jdbc.Procedure;
import bd4.jdbc.DatabaseUser;
import lib.util.XArray;
import lib.util.XDate;

// Mantenimiento de los registros horarios: depurar registros horarios
// anteriores a una fecha límite

public class PurgeTimeRecords extends MaintenanceTask

  {
  private PreparedStatement selectTimeRecords;
  private PreparedStatement deleteTimeRecords;

  @Override
  public void execute (XArray values) throws SQLException
    {
    // values holds the operator code, which may be null, and then the date, converted with
    // XDate.get.
    int i=0;
    Integer operatorCode=(Integer)values.get(i++);
    XDate date=XDate.get (values.get (i++));
    assert i==values.size();
    // Closing first drops any statement from an earlier run, since queryTimeRecords prepares a new
    // one on every call.
    close();
    MaintenanceTask.connect((DatabaseUser)this);
    MaintenanceTask.beginTransaction(this);
    int count=1;
    ResultSet rsTimeRecords=queryTimeRecords (operatorCode,date);
    while (rsTimeRecords.next())
      {
      showProgress("Depurando registro horario",count++);
      deleteTimeRecord (rsTimeRecords);
      }
    MaintenanceTask.commitTransaction(this);
    }

  private ResultSet queryTimeRecords (Integer operatorCode,XDate date) throws SQLException
    {
    StringBuilder query=new StringBuilder();
    query.append("SELECT OPERARIO,FECHA,HORAINI FROM OPERHORAS ");
    query.append("ORDER BY OPERARIO,FECHA INDEX ");
    // With an operator, the index range starts with OPERARIO and that code is bound before the
    // date; without one only FECHA is bounded.
    if (operatorCode!=null) query.append("OPERARIO=?,");
    query.append("FECHA<?");
    selectTimeRecords=prepare (query.toString());
    int nParam=1;
    if (operatorCode!=null) selectTimeRecords.setObject (nParam++,operatorCode);
    selectTimeRecords.setObject (nParam++,date);
    return selectTimeRecords.executeQuery();
    }

  /**
   * Deletes one record, by its operator, date and start time. If zero rows are deleted, an
   * SQLException is thrown before the commit is reached.
   */
  private void deleteTimeRecord (ResultSet row) throws SQLException
    {
    if (deleteTimeRecords==null) deleteTimeRecords=prepare("DELETE FROM OPERHORAS WHERE OPERARIO=? AND FECHA=? AND HORAINI=?");
    deleteTimeRecords.setObject (1,row.getObject("OPERARIO"));
    deleteTimeRecords.setObject (2,row.getObject("FECHA"));
    deleteTimeRecords.setObject (3,row.getObject("HORAINI"));
    if (deleteTimeRecords.executeUpdate()==0) throw new SQLException();
    }

  @Override
  public void close()
    {
    // Fields are set to null so the next run prepares the delete again.
    closeQuietly(selectTimeRecords);
    selectTimeRecords=null;
    closeQuietly(deleteTimeRecords);
    deleteTimeRecords=null;
    }
  }
