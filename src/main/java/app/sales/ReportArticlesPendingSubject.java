package app.sales;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * INF_ARTICULOS_PDTES_SUJETO (criteria): the units of each article still pending in the orders of
 * each client ("Ventas", VENPEDLIN) or supplier ("Compras", COMPEDLIN): ordered, less served and
 * cancelled. The criteria are (kind, SUJETO, ARTICULO), the last two ignored when null. The query
 * gives, in this order: subject, its name, article, its name, units, served and cancelled units.
 */
public class ReportArticlesPendingSubject extends ReportListing
{
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        rowType.add("SUJETO", Types.INTEGER);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("ARTICULO", Types.CHAR);
        rowType.add("DESCRIP", Types.CHAR);
        rowType.add("PENDIENTE", Types.DECIMAL);
    }

    protected StringBuilder sql;

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        XArray criteria = (XArray) parameters.get(0);
        String subject = select(criteria);
        group(new String[] { subject, "ARTICULO" }, "PENDIENTE");
        open(rowType, sql.append(" ORDER BY ").append(subject).append(",ARTICULO"));
    }

    /** Builds sql with the criteria and gives the column of the subject. */
    protected String select(XArray criteria)
    {
        boolean sales = "Ventas".equals(criterion(criteria, 0));
        String subject = sales ? "P.CLIENTE" : "P.PROVEEDOR";
        sql = new StringBuilder("SELECT " + subject + ",X.NOMBREF,ARTICULO,A.NOMBRE,UNIDADES,UNISERVIDO,UNIANULADO FROM ")
            .append(sales ? "VENPEDLIN,VENPEDIDOS P" : "COMPEDLIN,COMPEDIDOS P")
            .append(",ARTICULOS A,CONTACTOS X WHERE ANYO=P.ANYO AND SERIE=P.SERIE AND NUMERO=P.NUMERO AND ARTICULO=A.CODIGO")
            .append(" AND '").append(sales ? 'C' : 'P').append("'=X.TIPO AND ").append(subject).append("=X.CODIGO");
        where(sql, subject + "=?", criterion(criteria, 1));
        where(sql, "ARTICULO=?", criterion(criteria, 2));
        return subject;
    }

    @Override
    protected boolean fill(SQLRow row, ResultSet rs) throws SQLException
    {
        java.math.BigDecimal pending = rs.getBigDecimal(5);
        for (int column = 6; column <= 7; column++)
            if (rs.getBigDecimal(column) != null)
                pending = pending.subtract(rs.getBigDecimal(column));
        row.set("SUJETO", rs.getObject(1));
        row.set("NOMBRE", rs.getObject(2));
        row.set("DESCRIP", rs.getObject(4));
        row.set("PENDIENTE", pending);
        return pending.signum() > 0;
    }
}
