/*
 * Runs a caller-supplied SELECT with positional values and streams its rows through nextRow.
 * execute closes the previous statement, then prepares and runs the query as the agent and builds
 * a row type from the result's column labels. nextRow copies each result row into one shared row
 * object, which callers must read before the next call.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Ejecuta una consulta SELECT con parámetros y devuelve sus tuplas una a una
 * mediante {@link #nextRow()}. Se reutiliza el mismo objeto
 * {@link SQLRow} para cada tupla leída; devuelve {@code null} al final.
 */
public class QueryRowReader extends Procedure {
  private PreparedStatement statement;
  private ResultSet resultSet;
  private SQLRow row;

  @Override
  public void execute(XArray parameters) throws SQLException {
    // Exactly two parameters: the SQL text and its values, which are bound in order from index 1.
    assert parameters.size() == 2;
    String query = (String)parameters.get(0);
    XArray values = (XArray)parameters.get(1);
    close();
    String agent = "WEBUSER";
    enterUser(agent);
    try {
      statement = prepare(query);
      int index = 1;
      for (Object value : values) statement.setObject(index++, value);
      resultSet = statement.executeQuery();
      ResultSetMetaData metadata = resultSet.getMetaData();
      int columnCount = metadata.getColumnCount();
      SQLRowType type = new SQLRowType();
      for (int i = 1; i <= columnCount; i++) {
        // Column labels are used, so aliases in the SELECT become the row's column names.
        String label = metadata.getColumnLabel(i);
        int code = metadata.getColumnType(i);
        type.add(label, code);
      }
      row = createRow(type);
    } finally {
      exitUser(agent);
    }
  }

  @Override
  public SQLRow nextRow() throws SQLException {
    // Null once the result is exhausted.
    if (!resultSet.next()) return null;
    int columnCount = row.getType().getColumnCount();
    for (int i = 1; i <= columnCount; i++) {
      row.set(i, resultSet.getObject(i));
    }
    return row;
  }

  @Override
  public void close() {
    closeQuietly(statement);
    statement = null;
  }
}
