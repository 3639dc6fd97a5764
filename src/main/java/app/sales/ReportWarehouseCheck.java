/*
 * Compares, for each article and warehouse, the stock recorded in ARTICALM with the stock held in
 * the series rows of ARTSERALM, and returns only the pairs where the two differ. The query joins
 * each series row with its article and warehouse row, fill moves the two stock columns into place,
 * and nextRow drops the pairs that match.
 */
package app.sales;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * INF_ALM_COMPROBACION (criteria): the articles whose stock in a warehouse (ARTICALM) is not the
 * sum of their series' stock there (ARTSERALM). The criteria are (ALMACEN, ARTICULO), each ignored
 * when null.
 */
public class ReportWarehouseCheck extends ReportListing
{
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        rowType.add("ARTICULO", Types.CHAR);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("ALMACEN", Types.INTEGER);
        rowType.add("STOCKUNI", Types.DECIMAL);
        rowType.add("SERIESUNI", Types.DECIMAL);
    }

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        XArray criteria = (XArray) parameters.get(0);
        StringBuilder sql = new StringBuilder("SELECT ARTICULO,A.NOMBRE,ALMACEN,STOCKUNI,M.STOCKUNI"
            + " FROM ARTSERALM,ARTICALM M,ARTICULOS A WHERE ARTICULO=M.ARTICULO AND ALMACEN=M.ALMACEN AND ARTICULO=A.CODIGO");
        where(sql, "ALMACEN=?", criterion(criteria, 0));
        where(sql, "ARTICULO=?", criterion(criteria, 1));
        group(new String[] { "ARTICULO", "ALMACEN" }, "SERIESUNI");
        open(rowType, sql.append(" ORDER BY ARTICULO,ALMACEN"));
    }

    @Override
    protected boolean fill(SQLRow row, ResultSet rs) throws SQLException
    {
        // Both tables have a STOCKUNI column: the qualified M.STOCKUNI is the article's warehouse
        // stock, and the plain one is the series row's stock.
        row.set("STOCKUNI", rs.getObject("M.STOCKUNI"));
        row.set("SERIESUNI", rs.getObject("STOCKUNI"));
        return true;
    }

    @Override
    public SQLRow nextRow() throws SQLException
    {
        SQLRow row;
        // Rows whose two totals are equal by compareTo are skipped, so 10 and 10.00 count as
        // equal. Stock 10 against a series total of 8 is returned, and null means no rows are
        // left.
        while ((row = super.nextRow()) != null && row.getBigDecimal("STOCKUNI").compareTo(row.getBigDecimal("SERIESUNI")) == 0)
            ;
        return row;
    }
}
