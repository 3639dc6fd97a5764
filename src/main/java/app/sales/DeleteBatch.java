/*
 * Deletes a batch of rows from a named table, matching each row on a comma-separated list of key
 * columns. execute reads the table, the key list and the rows, then binds one cached DELETE once
 * per row. The statement is reused while the table and key text stay the same, and close drops it.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XArray;

public class DeleteBatch extends bd4.jdbc.Procedure {
  private String table, columns;
  private PreparedStatement statement;
  
  public DeleteBatch() {
  }
    
  @Override
  public void execute(XArray values) throws SQLException {
    int n = 0;
    String sTable = values.getString(n++);
    String sColumns = values.getString(n++);
    XArray rows = values.getArray(n++);
    assert n==values.size();
    PreparedStatement ps = prepareDelete(sTable, sColumns);
    // The row width comes from the statement's parameter count, one per key column. A value that
    // is not an XArray counts as a single key, so it is only accepted when there is exactly one
    // parameter.
    n = ps.getParameterMetaData().getParameterCount();
    for (Object o: rows) {
      if (o instanceof XArray) {
        if (((XArray)o).size()!=n)
          throw new SQLException();
        int i = 1;
        for (Object oo: (XArray)o)
          ps.setObject(i++, oo);
      } else {
        if (n!=1)
          throw new SQLException();
        ps.setObject(1, o);
      }
      // A delete that matches no row is not treated as an error here.
      ps.executeUpdate();
    }
  }

  private PreparedStatement prepareDelete(String table, String keys) {
    if (table.equals(this.table)
        && keys.equals(this.columns))
      return statement;
    close();
    String[] fields = splitList(keys);
    StringBuilder sb = new StringBuilder();
    sb.append("DELETE FROM ").append(table)
      .append(" WHERE ").append(fields[0]).append("=?");
    for (int i=1; i<fields.length; i++)
      sb.append(" AND ").append(fields[i]).append("=?");
    statement = prepare(sb.toString());
    this.table = table;
    this.columns = keys;
    return statement;
  }

  @Override
  public void close() {
    closeQuietly(statement);
    statement = null;
    columns = null;
    table = null;
  }
}
