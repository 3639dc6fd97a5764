package app.sales;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

/** EXISTS (sentencia, valores...): one row whose EXISTS column tells whether the query finds a row. */
public class ExistsCheck extends bd4.jdbc.Procedure {
  private static final SQLRowType TYPE = new SQLRowType();
  static {
    TYPE.add("EXISTS", Types.BIT);
  }
  private SQLRow row;

  /** The return type is known before a call, so that a query may join EXISTS (...) as a table and plan it. */
  public ExistsCheck() {
    setRowType(TYPE);
  }

  @Override
  public void execute(XArray values) throws SQLException {
    try (PreparedStatement ps = prepare((String) values.get(0))) {
      for (int i = 1; i < values.size(); i++) ps.setObject(i, values.get(i));
      try (ResultSet rs = ps.executeQuery()) {
        row = createRow(TYPE);
        row.set(1, rs.next());
      }
    }
  }

  @Override
  public SQLRow nextRow() {
    SQLRow ret = row;
    row = null;
    return ret;
  }
}
