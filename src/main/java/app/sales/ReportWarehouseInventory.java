package app.sales;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * INF_ALM_INVENTARIO (criteria): the stock of each article in each warehouse (ARTICALM), valued at
 * the article's cost (COSTEBRUTO+COSTEFIJO). The criteria are (ALMACEN, FAMILIA, ARTICULO), each
 * ignored when null; articles without stock are left out.
 */
public class ReportWarehouseInventory extends ReportListing
{
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        rowType.add("ARTICULO", Types.CHAR);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("FAMILIA", Types.CHAR);
        rowType.add("ALMACEN", Types.INTEGER);
        rowType.add("STOCKCAJ", Types.INTEGER);
        rowType.add("STOCKUNI", Types.DECIMAL);
        rowType.add("COSTE", Types.DECIMAL);
        rowType.add("IMPORTE", Types.DECIMAL);
    }

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        XArray criteria = (XArray) parameters.get(0);
        StringBuilder sql = new StringBuilder("SELECT ARTICULO,A.NOMBRE,A.FAMILIA,ALMACEN,STOCKCAJ,STOCKUNI,A.COSTEBRUTO,A.COSTEFIJO"
            + " FROM ARTICALM,ARTICULOS A WHERE ARTICULO=A.CODIGO AND STOCKUNI<>0");
        where(sql, "ALMACEN=?", criterion(criteria, 0));
        where(sql, "A.FAMILIA=?", criterion(criteria, 1));
        where(sql, "ARTICULO=?", criterion(criteria, 2));
        open(rowType, sql.append(" ORDER BY ALMACEN,ARTICULO"));
    }

    @Override
    protected boolean fill(SQLRow row, ResultSet rs) throws SQLException
    {
        BigDecimal cost = Amounts.ZERO;
        for (String column : new String[] { "A.COSTEBRUTO", "A.COSTEFIJO" })
            if (rs.getBigDecimal(column) != null)
                cost = cost.add(rs.getBigDecimal(column));
        row.set("COSTE", cost);
        row.set("IMPORTE", Amounts.round(cost.multiply(rs.getBigDecimal("STOCKUNI"))));
        return true;
    }
}
