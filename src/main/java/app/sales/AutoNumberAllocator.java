/*
 * Works out the next number for the last column of a table key, either by accepting a proposed
 * value that is still free or by taking the highest stored value under the given leading key
 * values and adding one. execute reads the call parameters, and nextValue optionally locks the
 * table and hands over to queryNextValue. The result is kept in a one-column row that nextRow
 * returns once. Prepared statements are cached for one table and key list, and are closed when
 * either changes or on close.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;

/**
 * Calcula el siguiente número consecutivo de la última columna clave de una tabla.
 */
public class AutoNumberAllocator extends Procedure {
  /**
   * Valid only for tableName and keyColumns, because their SQL is built from those names.
   */
  private PreparedStatement lockStatement, lookupStatement, maxStatement;
  private String tableName;
  private String[] keyColumns;

  /**
   * A single reused result row whose only column is overwritten by each execute; the static block
   * fills rowType before any instance exists.
   */
  private SQLRow row = createRow(rowType);
  /**
   * True from an execute until the following nextRow, so each result is handed out once and later
   * calls get null.
   */
  private boolean pending;
  private static final SQLRowType rowType = new SQLRowType();

  static {
    rowType.add("COLAUTO", Types.INTEGER);
  }

  @Override
  public void execute(XArray parameters) throws SQLException {
    Iterator<Object> iterator = parameters.iterator();
    // Parameter order: lock flag, table name, key column list, then an optional array of key
    // values.
    boolean lock = (Boolean)iterator.next();
    String table = (String)iterator.next();
    String keys = (String)iterator.next();
    XArray keyValues = null;
    if (iterator.hasNext()) {
      keyValues = (XArray)iterator.next();
    }
    assert !iterator.hasNext();

    Integer number = nextValue(lock, table, keys, keyValues);
    row.set(1, number);
    pending = true;
  }

  public Integer nextValue(boolean lock, String table, String keys)
    throws SQLException {
    return nextValue(lock, table, keys, null);
  }

  public Integer nextValue(boolean lock, String table, String keys,
                           XArray keyValues) throws SQLException {
    String[] keyColumns = splitList(keys);
    if (!sameValue(tableName, table) || !sameArray(this.keyColumns, keyColumns)) {
      closeQuietly(lockStatement);
      closeQuietly(lookupStatement);
      closeQuietly(maxStatement);
      lockStatement = lookupStatement = maxStatement = null;
      tableName = table;
      this.keyColumns = keyColumns;
    }
    if (lock) {
      if (lockStatement == null) {
        // The lock is issued on every call with lock true, before the lookup and max queries, so
        // they read under it.
        lockStatement = prepare("LOCK TABLE " + table + " IN EXCLUSIVE MODE");
      }
      lockStatement.executeUpdate();
    }
    return queryNextValue(keyValues);
  }

  private Integer queryNextValue(XArray keyValues) throws SQLException {
    int found = keyValues == null ? 0 : keyValues.size();
    Integer number = null;
    // With one value per key column, the last value is a proposed number, and 0 or
    // Integer.MAX_VALUE count as no proposal. Otherwise the values must be exactly one fewer than
    // the key columns, or an SQLException is thrown. For keys A,B: [5] asks for the next B under
    // A=5, and [5,3] proposes B=3.
    if (keyColumns.length == found) {
      number = (Integer)keyValues.get(found - 1);
      if (number != null) {
        int value = number;
        if (value == 0 || value == Integer.MAX_VALUE) number = null;
      }
    } else if (keyColumns.length != found + 1) {
      throw new SQLException();
    }

    // A proposed number that is still free is used as is
    if (number != null) {
      if (lookupStatement == null) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        sql.append(keyColumns[keyColumns.length - 1]);
        sql.append(" FROM ");
        sql.append(tableName);
        sql.append(" WHERE ");
        sql.append(keyColumns[0]);
        sql.append("=?");
        for (int i = 1; i < keyColumns.length; i++) {
          sql.append(" AND ");
          sql.append(keyColumns[i]);
          sql.append("=?");
        }
        lookupStatement = prepare(sql.toString());
      }
      for (int i = 0; i < keyColumns.length; i++) {
        Object key = keyValues.get(i);
        lookupStatement.setObject(i + 1, key);
      }
      try (ResultSet result = lookupStatement.executeQuery()) {
        // No row with the full key means the proposal is free and is returned unchanged, e.g.
        // [5,3] gives 3.
        if (!result.next()) return (Integer)keyValues.get(keyColumns.length - 1);
      }
    }

    // Descending order on every key column puts the highest existing key first. The INDEX clause
    // binds only the leading key columns, so with one key column it is left out and nothing is
    // bound.
    if (maxStatement == null) {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT ");
      sql.append(keyColumns[keyColumns.length - 1]);
      sql.append(" FROM ");
      sql.append(tableName);
      sql.append(" ORDER BY ");
      sql.append(keyColumns[0]);
      sql.append(" DESC");
      for (int i = 1; i < keyColumns.length; i++) {
        sql.append(',');
        sql.append(keyColumns[i]);
        sql.append(" DESC");
      }
      if (keyColumns.length > 1) {
        sql.append(" INDEX ");
        sql.append(keyColumns[0]);
        sql.append("=?");
        for (int i = 1; i < keyColumns.length - 1; i++) {
          sql.append(',');
          sql.append(keyColumns[i]);
          sql.append("=?");
        }
      }
      maxStatement = prepare(sql.toString());
      maxStatement.setFetchSize(1);
    }
    for (int i = 0; i < keyColumns.length - 1; i++) {
      Object key = keyValues.get(i);
      maxStatement.setObject(i + 1, key);
    }
    try (ResultSet result = maxStatement.executeQuery()) {
      // When no row matches, numbering starts at 1; otherwise the result is the first row's last
      // key plus one, e.g. a highest B of 7 under A=5 gives 8.
      number = 1;
      if (result.next()) number = result.getInt(1) + 1;
    }
    return number;
  }

  @Override
  public SQLRow nextRow() {
    boolean retval = pending;
    pending = false;
    return retval ? row : null;
  }

  @Override
  public void close() {
    closeQuietly(lockStatement);
    lockStatement = null;
    closeQuietly(lookupStatement);
    lookupStatement = null;
    closeQuietly(maxStatement);
    maxStatement = null;
    // Clearing the target makes the next nextValue treat any table as new and rebuild its
    // statements.
    tableName = null;
    keyColumns = null;
  }
}
