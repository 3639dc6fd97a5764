package app.sales;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * QUERYTMP (sentencia, valores...): every row of a query, in the columns it selects. Unlike QUERY,
 * which gives the first row as a row of a table, the result is a temporary row type made from the
 * query itself.
 */
public class TempQuery extends bd4.jdbc.Procedure {
  private PreparedStatement statement;
  private ResultSet result;

  @Override
  public void execute(XArray values) throws SQLException {
    open((String) values.get(0), values.subList(1, values.size()));
  }

  /** Runs sql with params, making its columns the return type. */
  protected void open(String sql, java.util.List params) throws SQLException {
    close();
    statement = prepare(sql);
    for (int i = 0; i < params.size(); i++) statement.setObject(i + 1, params.get(i));
    result = statement.executeQuery();
    ResultSetMetaData md = result.getMetaData();
    SQLRowType type = new SQLRowType();
    for (int i = 1; i <= md.getColumnCount(); i++) type.add(md.getColumnLabel(i), md.getColumnType(i));
    setRowType(type);
  }

  @Override
  public SQLRow nextRow() throws SQLException {
    if (result == null || !result.next()) return null;
    SQLRow row = newRow();
    row.set(result);
    return row;
  }

  @Override
  public void close() {
    closeQuietly(result);
    closeQuietly(statement);
    result = null;
    statement = null;
  }
}
