/*
 * Runs one UPDATE per row against a named table; the SET text is used as given and the WHERE
 * clause matches each listed key column. The statement is cached until the table, the SET text or
 * the key list changes. Every row must update at least one row or the batch fails.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XArray;

public class UpdateBatch extends bd4.jdbc.Procedure {
  private String table, setColumn, whereColumns;
  private PreparedStatement statement;
  
  public UpdateBatch() {
  }
  
  /** @n0  < @table
   *  @n1  < @column
   *  @n2  < @keyColumns (separadas por comas)
   *  @rows Contiene los valores para columnas de la clave
   *  (pueden ser varias) y al final el del campo a actualizar
   */
  @Override
  public void execute(XArray values) throws SQLException {
    int n = 0;
    String sTable = values.getString(n++);
    String sColumn = values.getString(n++);
    String sColumns = values.getString(n++);
    XArray rows = values.getArray(n++);
    assert n==values.size();
    PreparedStatement ps = prepareUpdate(sTable, sColumn, sColumns);
    n = ps.getParameterMetaData().getParameterCount();
    for (Object o: rows) {
      // Each row must be an XArray holding exactly as many values as the statement has parameters.
      // They are bound in order: placeholders in the SET text first, then the key values.
      if (((XArray)o).size()!=n)
        throw new SQLException();
      int i = 1;
      for (Object oo: (XArray)o)
        ps.setObject(i++, oo);
      if (ps.executeUpdate()==0)
        throw new SQLException();
    }
  }

  private PreparedStatement prepareUpdate(
      String table, String setCol, String whereCols) 
  {
    if (table.equals(this.table)
        && setCol.equals(this.setColumn)
        && whereCols.equals(this.whereColumns))
      return statement;
    close();
    String[] where = splitList(whereCols);
    // UPDATE r0 SET p1,v=v+? WHERE i=? AND p=?
    StringBuilder sb = new StringBuilder();
    sb.setLength(0);
    sb.append("UPDATE ")
      .append(table)
      .append(" SET ").append(setCol);
    for (int i=0; i<where.length; i++) 
      sb.append(i==0 ? " WHERE " :  " AND ")
      .append(where[i]).append("=?");
    statement = prepare(sb.toString());
    this.table = table;
    this.setColumn = setCol;
    this.whereColumns = whereCols;
    return statement;
  }

  @Override
  public void close() {
    closeQuietly(statement);
    statement = null;
    whereColumns = null;
    setColumn = null;
    table = null;
  }
}
