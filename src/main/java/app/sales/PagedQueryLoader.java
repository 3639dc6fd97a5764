/*
 * Loads one page of rows from a query built from a table list, selected key columns, optional
 * filters and an ordering, and queues them for nextRow. fetchPage first reads up to the page size
 * in the given order, then pushes a blank row from newRow. When the page came out short or a
 * minimum is asked for, it runs the same query with every order direction flipped and the bounds
 * swapped, starting at the order values of the row peeked from the queue. The queue is finally cut
 * to the page size plus one.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.StringTokenizer;

import lib.util.XQueue;
import lib.util.XArray;

/**
 * Carga una página de tuplas de una consulta sencilla y las devuelve una a
 * una mediante {@link #nextRow()}.
 */
public class PagedQueryLoader extends Procedure {
  private XQueue pageBuffer = new XQueue();
  /**
   * Table list and key list of the row type last set, so the type is rebuilt only when either
   * changes.
   */
  private String lastTable, lastKeyList;

  @Override
  public void execute(XArray parameters) throws SQLException {
    Iterator<Object> iterator = parameters.iterator();
    // Parameter order: page size, min, FROM text, selected key columns, constraint, cursor
    // constraint, order list, count of fixed order columns, fixed values, then an optional pair of
    // lower and upper bound arrays.
    int size = (Integer)iterator.next();
    int min = (Integer)iterator.next();
    String tableNames = (String)iterator.next();
    String keyList = (String)iterator.next();
    String constraint = (String)iterator.next();
    String cursorConstraint = (String)iterator.next();
    String orderList = (String)iterator.next();
    int fixedColumns = (Integer)iterator.next();
    XArray fixedValues = (XArray)iterator.next();
    XArray lowerValues = null;
    XArray upperValues = null;
    if (iterator.hasNext()) {
      lowerValues = (XArray)iterator.next();
      upperValues = (XArray)iterator.next();
      assert !iterator.hasNext();
    }

    String agent = "WEBUSER";
    // The query runs as this agent; exitUser is in finally, so it is undone even when the query
    // fails.
    enterUser(agent);
    try {
      fetchPage(size, min, tableNames, keyList, constraint,
                cursorConstraint, orderList, fixedColumns, fixedValues,
                lowerValues, upperValues);
    } finally {
      exitUser(agent);
    }
  }

  private void fetchPage(int size, int min, String tableNames, String keyList,
                         String constraint, String cursorConstraint,
                         String orderList, int fixedColumns,
                         XArray fixedValues, XArray lowerValues,
                         XArray upperValues) throws SQLException {
    // Values for the placeholders in the table list and both constraints come first in
    // fixedValues, so n is where the order column values start.
    int n = countParams(tableNames) + countParams(constraint)
          + countParams(cursorConstraint);
    pageBuffer.clear();
    String[] keyColumns = splitList(keyList);
    StringTokenizer tokenizer = new StringTokenizer(orderList, ",");
    String[] orderColumns = new String[tokenizer.countTokens()];
    boolean[] descendents = new boolean[orderColumns.length];
    parseOrderColumns(tokenizer, orderColumns, descendents);
    // Trailing nulls past the first n + fixedColumns values are dropped, so only bounds that were
    // actually given become conditions.
    trimArray(fixedValues, n, fixedColumns);
    ResultSet resultSet;
    try (PreparedStatement statement = buildQuery(false, tableNames, keyColumns,
      constraint, cursorConstraint, orderColumns, descendents,
      fixedColumns, fixedValues, n, lowerValues, upperValues)) {
      statement.setFetchSize(size);
      resultSet = statement.executeQuery();
      // On the first call lastTable is null, so the equals test is true and short-circuits before
      // lastKeyList is read.
      if (!tableNames.equals(lastTable) || !lastKeyList.equals(keyList)) {
        SQLRowType type = new SQLRowType();
        ResultSetMetaData metaData = resultSet.getMetaData();
        int columnCount = metaData.getColumnCount();
        for (int i = 1; i <= columnCount; i++) {
          String label = metaData.getColumnName(i);
          int code = metaData.getColumnType(i);
          type.add(label, code);
        }
        lastTable = tableNames;
        lastKeyList = keyList;
        setRowType(type);
      }
      while (pageBuffer.size() < size) {
        if (!resultSet.next()) break;
        SQLRow row = readRow(resultSet);
        pageBuffer.add(row);
      }
    }

    SQLRow lastOfPage;
    if (pageBuffer.isEmpty()) lastOfPage = null;
    else lastOfPage = (SQLRow)pageBuffer.peek();
    // The blank row is pushed whether or not the first query found any row.
    pageBuffer.push(newRow());
    // padKeys first completes fixedValues from lastOfPage, so the flipped query starts at that
    // row's order values.
    if (pageBuffer.size() < size + 1 || min > 0) {
      padKeys(fixedValues, n, lastOfPage, orderColumns);
      try (PreparedStatement statement = buildQuery(true, tableNames,
        keyColumns, constraint, cursorConstraint, orderColumns, descendents,
        fixedColumns, fixedValues, n, upperValues, lowerValues)) {
        // One more than the larger of min and the entries still missing to reach size + 1.
        statement.setFetchSize(1 + Math.max(min, size + 1 - pageBuffer.size()));
        resultSet = statement.executeQuery();
        if (!resultSet.next()) return;
        int counter = 0;
        // The first row is skipped when its order columns equal lastOfPage, since that row is
        // already queued.
        if (!sameKeys(orderColumns, lastOfPage, resultSet)) {
          SQLRow row = readRow(resultSet);
          pageBuffer.push(row);
          ++ counter;
        }
        // Reading goes on while the queue is short of size + 1 entries or fewer than min rows came
        // from this query, until the result ends.
        while ((pageBuffer.size() < size + 1 ||
                counter < min) && resultSet.next()) {
          SQLRow row = readRow(resultSet);
          pageBuffer.push(row);
          ++ counter;
        }
      }
      while (pageBuffer.size() > size + 1) pageBuffer.removeLast();
    }
  }

  /** Cuenta los parámetros '?' que no están dentro de un literal. */
  private int countParams(String text) {
    // Null text has no placeholders. Each quote toggles literal mode, so "a=? AND b='?'" counts 1.
    if (text == null) return 0;
    int n = 0;
    boolean literal = false;
    for (int length = text.length(), i = 0; i < length; i++) {
      char ch = text.charAt(i);
      if (ch == '\'') literal = !literal;
      else if (!literal && ch == '?') ++ n;
    }
    return n;
  }

  private void parseOrderColumns(StringTokenizer tokenizer,
      String[] orderColumns, boolean[] descendents) {
    // Entries are "column" or "column DESC": "NAME,DATE DESC" gives NAME and DATE, with flags
    // false and true.
    for (int k = 0; k < orderColumns.length; k++) {
      String orderColumn = tokenizer.nextToken();
      int position = orderColumn.indexOf(' ');
      if (position == -1) {
        orderColumns[k] = orderColumn;
        descendents[k] = false;
      } else {
        assert orderColumn.substring(position + 1).trim().equals("DESC");
        orderColumns[k] = orderColumn.substring(0, position);
        descendents[k] = true;
      }
    }
  }

  private void trimArray(XArray array, int offset, int n) {
    // Example: with n 1 and fixedColumns 1, [x, 5, 7, null, null] becomes [x, 5, 7]; a non-null
    // last value stops the loop at once.
    for (int i = offset + n; array.size() > i; ) {
      int last = array.size() - 1;
      if (array.get(last) != null) break;
      array.remove(last);
    }
  }

  private void padKeys(XArray array, int offset, SQLRow row,
                       String[] columns) {
    if (row == null) return;
    // Each appended value is the row's value for the order column at the same position after the n
    // placeholders; a null row leaves the array unchanged.
    for (int n = offset + columns.length; array.size() < n; ) {
      array.add(row.get(columns[array.size() - offset]));
    }
  }

  private boolean sameKeys(String[] keyColumns, SQLRow row, ResultSet resultSet)
    throws SQLException {
    if (row == null) return false;
    for (String column : keyColumns) {
      Object lastValue = row.get(column);
      Object value = resultSet.getObject(column);
      if (!sameValue(lastValue, value)) return false;
    }
    return true;
  }

  private SQLRow readRow(ResultSet resultSet) throws SQLException {
    SQLRow row = newRow();
    // Values are copied by position, so the SELECT column order must match the current row type.
    int columnCount = row.getType().getColumnCount();
    for (int i = 1; i <= columnCount; i++) {
      row.set(i, resultSet.getObject(i));
    }
    return row;
  }

  private PreparedStatement buildQuery(boolean desc, String tableNames,
      String[] keyColumns, String constraint, String cursorConstraint,
      String[] orderColumns, boolean[] descendents, int fixedColumns,
      XArray fixedValues, int n, XArray lowerValues, XArray upperValues)
      throws SQLException {
    StringBuilder statement = new StringBuilder();
    statement.append("SELECT ");
    statement.append(keyColumns[0]);
    for (int i = 1; i < keyColumns.length; i++) {
      statement.append("," + keyColumns[i]);
    }
    statement.append(" FROM ");
    statement.append(tableNames);
    if (constraint != null || cursorConstraint != null) {
      statement.append(" WHERE ");
      if (constraint != null) {
        statement.append(constraint);
        if (cursorConstraint != null) statement.append(" AND (");
      }
      if (cursorConstraint != null) {
        statement.append(cursorConstraint);
        if (constraint != null) statement.append(')');
      }
    }
    statement.append(" ORDER BY ");
    statement.append(orderColumns[0]);
    // desc flips each listed direction, so the flipped query reads the same ordering backwards.
    if (desc ^ descendents[0]) statement.append(" DESC");
    for (int i = 1; i < orderColumns.length; i++) {
      statement.append("," + orderColumns[i]);
      if (desc ^ descendents[i]) statement.append(" DESC");
    }
    // fixedValues2 counts the values past the placeholders. Each one belongs to an order column,
    // so it may not exceed their count or be fewer than fixedColumns.
    int fixedValues2 = (fixedValues == null ? 0 : fixedValues.size()) - n;
    int numParams = n;
    if (fixedValues2 > 0 || lowerValues != null || upperValues != null) {
      statement.append(" INDEX ");
    }
    if (fixedColumns > fixedValues2 || fixedValues2 > orderColumns.length) {
      throw new SQLException(statement.toString());
    }
    // Conditions after INDEX are separated by commas, added only when the text already ends in a
    // placeholder. The first fixedColumns order columns get col=? and the rest of fixedValues2 get
    // col>?; for order A,B, fixedColumns 1 and values [5, 3] this writes " INDEX A=?,B>?".
    if (fixedColumns > 0) {
      for (int i = 0; i < fixedColumns; i++) {
        if (statement.charAt(statement.length() - 1) == '?') {
          statement.append(",");
        }
        String column = orderColumns[i];
        statement.append(column + "=?");
        ++ numParams;
      }
    }
    if (fixedColumns < fixedValues2) {
      for (int i = fixedColumns; i < fixedValues2; i++) {
        if (statement.charAt(statement.length() - 1) == '?') {
          statement.append(",");
        }
        String column = orderColumns[i];
        statement.append(column + ">?");
        ++ numParams;
      }
      // When fixedValues already supply lower bounds, lowerValues is ignored.
      lowerValues = null;
    }
    if (lowerValues != null) {
      for (int i = 0; i < lowerValues.size(); i++) {
        if (statement.charAt(statement.length() - 1) == '?') {
          statement.append(",");
        }
        String column = orderColumns[fixedColumns + i];
        statement.append(column + ">?");
        ++ numParams;
      }
    }
    if (upperValues != null) {
      for (int i = 0; i < upperValues.size(); i++) {
        if (statement.charAt(statement.length() - 1) == '?') {
          statement.append(",");
        }
        String column = orderColumns[fixedColumns + i];
        statement.append(column + "<?");
        ++ numParams;
      }
    }
    PreparedStatement result = prepare(statement.toString());
    int index = 1;
    // Values are bound in the same order the conditions were written: placeholders, fixed and
    // lower values from fixedValues, lowerValues, then upperValues.
    if (fixedValues != null) {
      for (Object value : fixedValues) result.setObject(index++, value);
    }
    if (lowerValues != null) {
      for (Object value : lowerValues) result.setObject(index++, value);
    }
    if (upperValues != null) {
      for (Object value : upperValues) result.setObject(index++, value);
    }
    // A mismatch between the conditions written and the values bound raises an SQLException that
    // names both counts.
    if (numParams != index - 1) {
      throw new SQLException(numParams + " != " + (index - 1));
    }
    return result;
  }

  @Override
  public SQLRow nextRow() {
    return pageBuffer.isEmpty() ? null : (SQLRow)pageBuffer.poll();
  }
}
