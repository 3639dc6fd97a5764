package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * INF_COMPEDIDOS_DESFASE_UNIDADES (criteria), as DeviationReport calls it: the purchase order
 * lines (COMPEDLIN) received with a number of units that differs from the one
 * ordered, with the gap in percent. The criteria are (SERIE, PROVEEDOR, FECHAINI, FECHAFIN, DESFASE),
 * each ignored when null; DESFASE is "F" (faltas: fewer received) or "S" (sobras: more received), as
 * DeviationParamsForm sends it. An empty array uses the criteria of the connection's last call.
 */
public class ReportPurchaseOrderUnitGap extends ReportListing
{
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        rowType.add("ANYO", Types.INTEGER);
        rowType.add("SERIE", Types.CHAR);
        rowType.add("NUMERO", Types.INTEGER);
        rowType.add("FECHA", Types.DATE);
        rowType.add("PROVEEDOR", Types.INTEGER);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("LINEA", Types.INTEGER);
        rowType.add("ARTICULO", Types.CHAR);
        rowType.add("DESCRIP", Types.CHAR);
        rowType.add("UNIDADES", Types.DECIMAL);
        rowType.add("UNISERVIDO", Types.DECIMAL);
        rowType.add("DESFASE", Types.DECIMAL);
    }

    private Object deviation;

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        XArray criteria = (XArray) parameters.get(0);
        if (!criteria.isEmpty())
            setAttribute("INF_COMPEDIDOS_DESFASE_UNIDADES", criteria);
        else
            criteria = (XArray) getAttribute("INF_COMPEDIDOS_DESFASE_UNIDADES");
        deviation = criterion(criteria, 4);
        StringBuilder sql = new StringBuilder("SELECT ANYO,SERIE,NUMERO,P.FPEDIDO,P.PROVEEDOR,X.NOMBREF,LINEA,ARTICULO,NOMBRE,UNIDADES,UNISERVIDO"
            + " FROM COMPEDLIN,COMPEDIDOS P,CONTACTOS X WHERE ANYO=P.ANYO AND SERIE=P.SERIE AND NUMERO=P.NUMERO"
            + " AND SERVIDO=TRUE AND 'P'=X.TIPO AND P.PROVEEDOR=X.CODIGO");
        where(sql, "SERIE=?", criterion(criteria, 0));
        where(sql, "P.PROVEEDOR=?", criterion(criteria, 1));
        where(sql, "P.FPEDIDO>=?", criterion(criteria, 2));
        where(sql, "P.FPEDIDO<=?", criterion(criteria, 3));
        open(rowType, sql.append(" ORDER BY ANYO,SERIE,NUMERO,LINEA"));
    }

    @Override
    protected boolean fill(SQLRow row, ResultSet rs) throws SQLException
    {
        BigDecimal ordered = rs.getBigDecimal("UNIDADES"), received = rs.getBigDecimal("UNISERVIDO");
        if (ordered == null || ordered.signum() == 0 || received == null)
            return false;
        BigDecimal gap = received.subtract(ordered).multiply(Amounts.HUNDRED).divide(ordered, 2, RoundingMode.HALF_UP);
        // The order's date is its FPEDIDO, which the orders' window and procedures write.
        row.set("FECHA", rs.getObject("P.FPEDIDO"));
        row.set("NOMBRE", rs.getObject("X.NOMBREF"));
        row.set("DESCRIP", rs.getObject("NOMBRE"));
        row.set("DESFASE", gap);
        if ("F".equals(deviation))
            return gap.signum() < 0;
        if ("S".equals(deviation))
            return gap.signum() > 0;
        return gap.signum() != 0;
    }
}
