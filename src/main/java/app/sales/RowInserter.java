/*
 * Inserts a row into a table whose last key column is an ordinal position within the group named
 * by the leading keys. When a position is given, insertAt finds one past the group's highest
 * position, clamps the request into 1..that value and shifts later rows down to make a hole. It
 * then binds and runs the INSERT. Statements are built lazily and kept until setTarget sees a
 * different target.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

public final class RowInserter extends bd4.jdbc.Procedure 
{
  
  private String table;
  private String[] keyColumns, valueColumns, indexColumns;
  private int positionIndex;
  private PreparedStatement maxStatement, 
    shiftStatement, insertStatement;
  private boolean cascade;

  /** Insert the row; if a position is given, first shift down
   *  the rows from that position on.
   *  @param values must contain the values of keyColumns,
   *    the values of valueColumns */
  public int insertAt(String table, String[] keyColumns, 
      String[] valueColumns, XArray values, boolean cascade,
      String[] indexColumns) throws SQLException 
  {
    assert values.size()==keyColumns.length+valueColumns.length;
    setTarget(table, keyColumns, cascade, valueColumns, indexColumns);
    int n;
    if (values.get(positionIndex)!=null) {
      n = nextPosition(values);
      int p = clampPosition(values,n);
      if (p<n)
        shiftRange(values, p, n); // Make holes
    }
    return executeInsert(values);
  }

  private void setTarget(String table, String[] keyColumns, 
      boolean cascade, String[] valueColumns, String[] indexColumns) {
    // A table name starting with '#' turns cascade off, so shifts on it never use UPDATE CASCADE.
    if (table.charAt(0)=='#')
      cascade = false;
    if (sameValue(this.table, table)
        && sameArray(this.keyColumns, keyColumns)
        && sameArray(this.valueColumns, valueColumns)
        && sameArray(this.indexColumns, indexColumns)
        && this.cascade==cascade)
      return;
    // Any change of target closes the cached statements, and they are rebuilt lazily against the
    // new columns.
    close();
    this.table = table;
    this.keyColumns = keyColumns;
    this.cascade = cascade;
    this.valueColumns = valueColumns;
    this.indexColumns = indexColumns;
    positionIndex = keyColumns.length-1;
  }

  private PreparedStatement buildMaxQuery() throws SQLException {
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT ").append(keyColumns[positionIndex])
      .append(" FROM ").append(table).append(" ORDER BY ");
    for (int i=0; i<keyColumns.length; i++) {
      if (i>0) sb.append(',');
      sb.append(keyColumns[i]).append(" DESC");
    }
    if (keyColumns.length>1) {
      sb.append(" INDEX ");
      for (int i=0; i<keyColumns.length-1; i++) {
        if (i>0) sb.append(',');
        sb.append(keyColumns[i]).append("=?");
      }
    }
    // Only the first row, the highest position in the group, is read, so the fetch size is 1. The
    // leading key values are bound as the INDEX parameters.
    PreparedStatement s = prepare(sb.toString());
    s.setFetchSize(1);
    return s;
  }

  private int nextPosition(XArray values) throws SQLException {
    if (maxStatement==null)
      maxStatement = buildMaxQuery();
    for (int i=0; i<keyColumns.length-1; i++)
      maxStatement.setObject(i+1, values.get(i));
    ResultSet r = maxStatement.executeQuery();
    try {
      // An empty group yields 1; otherwise the result is max plus one, so positions 1..4 give 5.
      return r.next() ? 1+r.getInt(1) : 1;
    } finally {
      r.close();
    }
  }

  private int clampPosition(XArray values, int n) {
    Integer iPosition = values.getInteger(positionIndex);
    if (iPosition<1)
      iPosition = 1;
    else if (iPosition>n)
      iPosition = n;
    // The clamped value is written back into values so that the INSERT stores it. For example, a
    // request of 9 with n 5 becomes 5, which skips the shift and appends the row.
    values.set(positionIndex, iPosition);
    return iPosition;
  }

  private PreparedStatement buildInsert() {
    StringBuilder sb = new StringBuilder();
    sb.append("INSERT INTO ").append(table)
      .append(" (" + keyColumns[0]);
    for (int i=1; i<keyColumns.length; i++)
      sb.append("," + keyColumns[i]);
    for (String s : valueColumns)
      sb.append("," + s);
    sb.append(") VALUES (?");
    for (int i=1; i<keyColumns.length; i++)
      sb.append(",?");
    for (String s : valueColumns)
      sb.append(",?");
    String key = joinList(keyColumns);
    sb.append(") INDEX (" + key + ")");
    if (indexColumns!=null)
      for (String s: indexColumns)
        if (!key.equals(s))
          sb.append(" INDEX (" + s + ")");
    return prepare(sb.toString());
  }

  private int executeInsert(XArray values) throws SQLException {
    if (insertStatement==null)
      insertStatement = buildInsert();
    int i = 1;
    // Values are bound in order: key columns first, then value columns, matching the column list
    // built by buildInsert.
    for (Object o: values)
      insertStatement.setObject(i++, o);
    return insertStatement.executeUpdate();
  }

  private PreparedStatement buildShift() {
    StringBuilder sb = new StringBuilder();
    sb.append("UPDATE ");
    if (cascade)
      sb.append("CASCADE ");
    sb.append(table).append(" SET ")
      .append(keyColumns[positionIndex]).append("=?")
      .append(" WHERE ");
    for (int i=0; i<keyColumns.length; i++) {
      if (i>0) sb.append(" AND ");
      sb.append(keyColumns[i]).append("=?");
    }
    return prepare(sb.toString());
  }

  /** Increment by one the position of the rows at [nStart..nEnd) */
  private void shiftRange(XArray values, int nStart, int nEnd)
    throws SQLException 
  {
    if (shiftStatement==null)
      shiftStatement = buildShift();
    // Parameter 1 is the new position and parameters 2..positionIndex+1 are the leading keys.
    // Parameter positionIndex+2 is the old position.
    for (int i=0; i<positionIndex; i++)
      shiftStatement.setObject(i+2, values.get(i));
    // Rows are moved from the highest position down so that each target slot is already free. With
    // p 2 and n 5, this moves 4 to 5, then 3 to 4, then 2 to 3, leaving slot 2 empty for the
    // insert.
    for (int n=nEnd-1; n >= nStart; n--) {
      shiftStatement.setObject(1, n+1);
      shiftStatement.setObject(positionIndex+2, n);
      shiftStatement.executeUpdate();
    }
  }

  @Override
  public void close() {
    closeQuietly(maxStatement);
    maxStatement = null;
    closeQuietly(shiftStatement);
    shiftStatement = null;
    closeQuietly(insertStatement);
    insertStatement = null;
    table = null;
    valueColumns = null;
  }
}
