package app.sales;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * INF_COMPRAS_ARTICULOS (criteria): the purchases (purchase delivery note lines, COMALBLIN) of
 * each article in a period, units and net amount. The criteria are (FECHAINI, FECHAFIN,
 * PROVEEDOR, ARTICULO), each ignored when null. The query gives, in this order: code, name,
 * units, price and discount; {@link #select} and {@link #key} are what the supplier report changes.
 */
public class ReportPurchasesArticles extends ReportListing
{
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        rowType.add("CODIGO", Types.CHAR);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("UNIDADES", Types.DECIMAL);
        rowType.add("IMPORTE", Types.DECIMAL);
    }

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        XArray criteria = (XArray) parameters.get(0);
        StringBuilder sql = select();
        where(sql, "FECHA>=?", criterion(criteria, 0));
        where(sql, "FECHA<=?", criterion(criteria, 1));
        where(sql, "PROVEEDOR=?", criterion(criteria, 2));
        where(sql, "ARTICULO=?", criterion(criteria, 3));
        group(new String[] { key() }, "UNIDADES", "IMPORTE");
        open(rowType, sql.append(" ORDER BY ").append(key()));
    }

    protected String key()
    {
        return "ARTICULO";
    }

    protected StringBuilder select()
    {
        return new StringBuilder("SELECT ARTICULO,A.NOMBRE,UNIDADES,PRECIO,DESCUENTO FROM COMALBLIN,ARTICULOS A WHERE ARTICULO=A.CODIGO");
    }

    @Override
    protected boolean fill(SQLRow row, ResultSet rs) throws SQLException
    {
        BigDecimal amount = rs.getBigDecimal(4) == null ? Amounts.ZERO : Amounts.round(rs.getBigDecimal(3).multiply(rs.getBigDecimal(4)));
        row.set("CODIGO", rs.getString(1));
        row.set("NOMBRE", rs.getObject(2));
        row.set("IMPORTE", amount.subtract(percent(amount, rs.getBigDecimal(5) == null ? Amounts.ZERO : rs.getBigDecimal(5))));
        return true;
    }
}
