package app.sales;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * INF_PEDLIN_FSERVICIO (criteria): the sales order lines (VENPEDLIN) with units still to serve,
 * by service date (FSERVICIO). The criteria are (FSERVICIOINI, FSERVICIOFIN, CLIENTE, ARTICULO),
 * each ignored when null.
 */
public class ReportOrderLineService extends ReportListing
{
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        rowType.add("FSERVICIO", Types.DATE);
        rowType.add("ANYO", Types.INTEGER);
        rowType.add("SERIE", Types.CHAR);
        rowType.add("NUMERO", Types.INTEGER);
        rowType.add("LINEA", Types.INTEGER);
        rowType.add("CLIENTE", Types.INTEGER);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("ARTICULO", Types.CHAR);
        rowType.add("DESCRIP", Types.CHAR);
        rowType.add("PDTUNI", Types.DECIMAL);
    }

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        XArray criteria = (XArray) parameters.get(0);
        StringBuilder sql = new StringBuilder("SELECT FSERVICIO,ANYO,SERIE,NUMERO,LINEA,P.CLIENTE,X.NOMBREF,ARTICULO,NOMBRE,UNIDADES,UNISERVIDO,UNIANULADO"
            + " FROM VENPEDLIN,VENPEDIDOS P,CONTACTOS X WHERE ANYO=P.ANYO AND SERIE=P.SERIE AND NUMERO=P.NUMERO"
            + " AND 'C'=X.TIPO AND P.CLIENTE=X.CODIGO");
        where(sql, "FSERVICIO>=?", criterion(criteria, 0));
        where(sql, "FSERVICIO<=?", criterion(criteria, 1));
        where(sql, "P.CLIENTE=?", criterion(criteria, 2));
        where(sql, "ARTICULO=?", criterion(criteria, 3));
        open(rowType, sql.append(" ORDER BY FSERVICIO,ANYO,SERIE,NUMERO,LINEA"));
    }

    @Override
    protected boolean fill(SQLRow row, ResultSet rs) throws SQLException
    {
        BigDecimal pending = rs.getBigDecimal("UNIDADES");
        for (String column : new String[] { "UNISERVIDO", "UNIANULADO" })
            if (rs.getBigDecimal(column) != null)
                pending = pending.subtract(rs.getBigDecimal(column));
        row.set("NOMBRE", rs.getObject("X.NOMBREF"));
        row.set("DESCRIP", rs.getObject("NOMBRE"));
        row.set("PDTUNI", pending);
        return pending.signum() > 0;
    }
}
