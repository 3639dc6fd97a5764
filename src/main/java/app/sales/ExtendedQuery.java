package app.sales;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import lib.util.XArray;

/**
 * QUERYX (actualización, fijos, consulta, valores): runs the update once for each row of the query.
 * fijos lists pairs (índice, valor) of the update's parameters that are the same for every row; the
 * selected columns of the row fill the other parameters in order. Each update gives one row whose
 * ACTUALIZADOS column counts the rows updated so far, so the caller can follow the progress.
 */
public class ExtendedQuery extends bd4.jdbc.Procedure {
  private static final SQLRowType TYPE = new SQLRowType();
  static {
    TYPE.add("ACTUALIZADOS", Types.INTEGER);
  }
  private PreparedStatement update, query;
  private ResultSet result;
  private List fixed;
  private int count;

  @Override
  public void execute(XArray values) throws SQLException {
    close();
    update = prepare((String) values.get(0));
    fixed = (List) values.get(1);
    query = prepare((String) values.get(2));
    List params = (List) values.get(3);
    for (int i = 0; i < params.size(); i++) query.setObject(i + 1, params.get(i));
    result = query.executeQuery();
    createRow(TYPE);
  }

  @Override
  public SQLRow nextRow() throws SQLException {
    if (result == null || !result.next()) return null;
    int parameters = update.getParameterMetaData().getParameterCount();
    boolean[] isFixed = new boolean[parameters + 1];
    for (int i = 0; i + 1 < fixed.size(); i += 2) {
      int index = ((Number) fixed.get(i)).intValue();
      update.setObject(index, fixed.get(i + 1));
      isFixed[index] = true;
    }
    for (int p = 1, column = 1; p <= parameters; p++)
      if (!isFixed[p]) update.setObject(p, result.getObject(column++));
    update.executeUpdate();
    SQLRow row = newRow();
    row.set(1, ++count);
    return row;
  }

  @Override
  public void close() {
    closeQuietly(result);
    closeQuietly(query);
    closeQuietly(update);
    result = null;
    query = update = null;
    count = 0;
  }
}
