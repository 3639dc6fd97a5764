package app.sales;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

/**
 * WEB_STOCK (artículo, almacén): one row whose STOCK column tells the web whether the article has
 * units in stock (STOCKUNI of ARTICALM) in that warehouse, or in any warehouse when it is null.
 */
public class WebStock extends bd4.jdbc.Procedure {
  private static final SQLRowType TYPE = new SQLRowType();
  static {
    TYPE.add("STOCK", Types.BIT);
  }
  private PreparedStatement stockQuery;
  private SQLRow row;

  /** The row type is known before the call, as a query that joins WEB_STOCK needs it. */
  public WebStock() {
    setRowType(TYPE);
  }

  @Override
  public void execute(XArray values) throws SQLException {
    Integer almacen = (Integer) values.get(1);
    if (stockQuery == null)
      stockQuery = prepare("SELECT STOCKUNI FROM ARTICALM WHERE ARTICULO=? AND (ALMACEN=? OR ? IS NULL)");
    stockQuery.setObject(1, values.get(0));
    stockQuery.setObject(2, almacen);
    stockQuery.setObject(3, almacen);
    java.math.BigDecimal units = Amounts.ZERO;
    try (ResultSet rs = stockQuery.executeQuery()) {
      while (rs.next()) if (rs.getBigDecimal(1) != null) units = units.add(rs.getBigDecimal(1));
    }
    row = newRow();
    row.set(1, units.signum() > 0);
  }

  @Override
  public SQLRow nextRow() {
    SQLRow ret = row;
    row = null;
    return ret;
  }

  @Override
  public void close() {
    closeQuietly(stockQuery);
    stockQuery = null;
  }
}
