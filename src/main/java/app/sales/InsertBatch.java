/*
 * Inserts a batch of rows into a named table from a comma-separated column list. It prepares one
 * INSERT and caches it until the table or column text changes. Each row is bound by position and
 * executed on its own, and close releases the statement and clears the cache keys.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XArray;

public class InsertBatch extends bd4.jdbc.Procedure 
{
  private String table, columns;
  private PreparedStatement statement;
  
  public InsertBatch() {
  }
  
  /** @n0  < @table
   *  @n1  < @columns (separadas por comas)
   *  @rows omite columnas autogeneradas */
  @Override
  public void execute(XArray values) throws SQLException {
    int n = 0;
    String sTable = values.getString(n++);
    String sColumns = values.getString(n++);
    XArray rows = values.getArray(n++);
    assert n==values.size();
    PreparedStatement ps = prepareInsert(sTable, sColumns);
    // The expected row width is read from the prepared statement, so columns after an INDEX marker
    // are not counted. A scalar row is accepted only when there is exactly one parameter.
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
      ps.executeUpdate();
    }
  }
  
  /** Caché si tabla y columnas no han cambiado. 
   *  Los parámetros INDEX se incluyen pero no se cuentan.
   *  INSERT INTO @table (k) VALUES (?) INDEX (k) */
  private PreparedStatement prepareInsert(String table, String columns) {
    if (table.equals(this.table)
        && columns.equals(this.columns))
      return statement;
    close();
    String[] fields = splitList(columns);
    // This becomes the position of the first INDEX marker after the first field, so only the
    // columns before it get a placeholder. For example, "a,b,INDEX,a" gives nValues 2 and builds
    // "INSERT INTO t (a,b) VALUES (?,?) INDEX (a)".
    int nValues = fields.length; // En previsión de INDEX
    StringBuilder sb = new StringBuilder();
    sb.append("INSERT INTO ")
      .append(table)
      .append(" (")
      .append(fields[0]);
    for (int i=1; i<fields.length; i++) {
      if ("INDEX".equalsIgnoreCase(fields[i])) {
        nValues = i;
        break;
      }
      sb.append(",").append(fields[i]);
    }
    sb.append(") VALUES (?");
    for (int i=1; i<nValues; i++)
      sb.append(",?");
    // Fields after INDEX go inside the INDEX parentheses, joined with commas, so "a,b,INDEX,a,b"
    // ends with "INDEX (a,b)".
    for (int i=nValues; i<fields.length; i++) {
      if ("INDEX".equalsIgnoreCase(fields[i])) {
        sb.append(") INDEX (")
          .append(fields[++i]);
      } else
        sb.append(',').append(fields[i]);
    }
    sb.append(')');
    statement = prepare(sb.toString());
    this.table = table;
    this.columns = columns;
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
