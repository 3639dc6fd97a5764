/*
 * Deletes one row identified by its full key, then closes the gap by moving each following row in
 * the same group up one position; the last key column is the position. Statements are cached per
 * table, key columns and cascade flag, and are rebuilt after close.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XArray;

public final class RowRemover extends bd4.jdbc.Procedure {
  
  private String table;
  private String[] keyColumns;
  private boolean cascade;
  private PreparedStatement deleteStatement, shiftStatement;

  public RowRemover() {
  }
  
  /** Delete the row and shift up the rows below.
   *  @param values must contain the values of 
   *    the keyColumns:[0..keyColumns.length-1] */
  public void remove(String table, String[] keyColumns, 
      XArray values, boolean cascade) throws SQLException {
    assert values.size()==keyColumns.length;
    setTarget(table, keyColumns, cascade);
    executeDelete(values);
    shiftRows(values);
  }

  private void setTarget(String table, String[] keyColumns, 
      boolean cascade) {
    // Tables whose name starts with '#' never use UPDATE CASCADE for the shift.
    if (table.charAt(0)=='#')
      cascade = false;
    if (!sameValue(this.table, table)
        || !sameArray(this.keyColumns,keyColumns)
        || this.cascade!=cascade) {
      close();
      this.table = table;
      this.keyColumns = keyColumns;
      this.cascade = cascade;
    }
  }

  private PreparedStatement buildDelete() {
    StringBuilder sb = new StringBuilder();
    sb.append("DELETE FROM ").append(table).append(" WHERE ");
    for (int i=0; i<keyColumns.length; i++) {
      if (i>0) sb.append(" AND ");
      sb.append(keyColumns[i]).append("=?");
    }
    return prepare(sb.toString());
  }

  private void executeDelete(XArray values) throws SQLException {
    if (deleteStatement==null)
      deleteStatement = buildDelete();
    for (int i=0; i<keyColumns.length; i++)
      deleteStatement.setObject(i+1, values.get(i));
    // A missing row raises the error before any shift, so nothing moves when the key matched
    // nothing.
    if (deleteStatement.executeUpdate()==0)
      throw new SQLException("No se ha encontrado la l\u00ednea a borrar");
  }

  private PreparedStatement buildShift() {
    StringBuilder sb = new StringBuilder();
    sb.append("UPDATE ");
    if (cascade)
      sb.append("CASCADE ");
    sb.append(table).append(" SET ")
      .append(keyColumns[keyColumns.length-1]).append("=?")
      .append(" WHERE ");
    for (int i=0; i<keyColumns.length; i++) {
      if (i>0) sb.append(" AND ");
      sb.append(keyColumns[i]).append("=?");
    }
    return prepare(sb.toString());
  }

  private void shiftRows(XArray values) throws SQLException {
    if (shiftStatement==null)
      shiftStatement = buildShift();
    for (int i=0; i<keyColumns.length-1; i++)
      shiftStatement.setObject(i+2, values.get(i));
    // Shifting starts just below the deleted position. Deleting 3 moves 4 to 3, then 5 to 4, and
    // so on until an update matches no row, so it stops at the first gap.
    int n = 1+values.getInteger(keyColumns.length-1);
    for (;;n++) {
      shiftStatement.setObject(1, n-1);
      // Parameter 1 is the new position, 2..length the leading keys, and length+1 the old
      // position.
      shiftStatement.setObject(keyColumns.length+1, n);
      if (shiftStatement.executeUpdate()==0)
        break;
    }
  }

  @Override
  public void close() {
    closeQuietly(deleteStatement);
    deleteStatement=null;
    closeQuietly(shiftStatement);
    shiftStatement=null;
    table=null;
    keyColumns=null;
  }
}
