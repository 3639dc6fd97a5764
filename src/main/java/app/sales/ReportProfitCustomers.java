package app.sales;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * INF_BENEFICIOS_CLIENTES (criteria): the sales (delivery note lines, VENALBLIN) of a period summed
 * for each client, with their amount, cost and profit. The criteria are (FECHAINI, FECHAFIN), each
 * ignored when null. The query of each such profit report gives, in this order: code, name,
 * quantity, price, discount and unit cost; {@link #select} and {@link #key} are what the others
 * (ReportProfitOperators) change.
 */
public class ReportProfitCustomers extends ReportListing
{
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        rowType.add("CODIGO", Types.CHAR);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("UNIDADES", Types.DECIMAL);
        rowType.add("IMPORTE", Types.DECIMAL);
        rowType.add("COSTE", Types.DECIMAL);
        rowType.add("BENEFICIO", Types.DECIMAL);
    }

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        StringBuilder sql = select((XArray) parameters.get(0));
        group(new String[] { key() }, "UNIDADES", "IMPORTE", "COSTE", "BENEFICIO");
        open(rowType, sql.append(" ORDER BY ").append(key()));
    }

    /** The column the rows are summed by. */
    protected String key()
    {
        return "B.CLIENTE";
    }

    protected StringBuilder select(XArray criteria)
    {
        StringBuilder sql = new StringBuilder("SELECT B.CLIENTE,X.NOMBREF,UNIDADES,PRECIO,DESCUENTO,PCOSTE"
            + " FROM VENALBLIN,VENALBARANES B,CLIENTES C,CONTACTOS X"
            + " WHERE ANYO=B.ANYO AND SERIE=B.SERIE AND NUMERO=B.NUMERO AND B.CLIENTE=C.CODIGO AND C.TIPO=X.TIPO AND C.CODIGO=X.CODIGO");
        where(sql, "B.FECHA>=?", criterion(criteria, 0));
        return where(sql, "B.FECHA<=?", criterion(criteria, 1));
    }

    @Override
    protected boolean fill(SQLRow row, ResultSet rs) throws SQLException
    {
        BigDecimal quantity = rs.getBigDecimal(3), price = rs.getBigDecimal(4), discount = rs.getBigDecimal(5), cost = rs.getBigDecimal(6);
        BigDecimal amount = price == null ? Amounts.ZERO : Amounts.round(quantity.multiply(price));
        amount = amount.subtract(percent(amount, discount == null ? Amounts.ZERO : discount));
        cost = cost == null ? Amounts.ZERO : Amounts.round(quantity.multiply(cost));
        row.set("CODIGO", rs.getString(1));
        row.set("NOMBRE", rs.getObject(2));
        row.set("UNIDADES", quantity);
        row.set("IMPORTE", amount);
        row.set("COSTE", cost);
        row.set("BENEFICIO", amount.subtract(cost));
        return true;
    }
}
