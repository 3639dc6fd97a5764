package app.sales;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * INF_PEDLIN_FSERVICIO (criteria: kind, FECHAINI, FECHAFIN, ARTICULO, SUJETO, ALMACEN, type mode, type codes),
 * as OrderEventReport calls it: the order lines of "Ventas" (VENPEDLIN) or "Compras" (COMPEDLIN)
 * with units still pending, by the date and hour they are to be served (FSERVICIO, HSERVICIO),
 * with the subject's name, the order (year.series.number) and its reference, the article, the
 * warehouse of a purchase line and the units pending. The type codes keep the articles of one of
 * those types (ARTTIPOS) when the mode is true, else leave them out; null criteria are ignored.
 */
public class ReportOrderLineService extends ReportListing
{
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        rowType.add("FECHA", Types.DATE);
        rowType.add("HORA", Types.TIME);
        for (String column : new String[] { "SUJETO", "PEDIDO", "REFERENCIA", "ARTICULO", "NOMBRE" })
            rowType.add(column, Types.CHAR);
        rowType.add("ALMACEN", Types.INTEGER);
        rowType.add("UNIDADES", Types.DECIMAL);
    }

    private ExistenceChecker types;
    private boolean include;
    private String codes;

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        XArray criteria = (XArray) parameters.get(0);
        boolean sales = "Ventas".equals(criterion(criteria, 0));
        String subject = sales ? "P.CLIENTE" : "P.PROVEEDOR";
        StringBuilder sql = new StringBuilder("SELECT FSERVICIO,HSERVICIO,X.NOMBREF,ANYO,SERIE,NUMERO,P.REFERENCIA,ARTICULO,NOMBRE,A.NOMBRE,"
            + (sales ? "" : "ALMACEN,") + "UNIDADES,UNISERVIDO,UNIANULADO FROM " + (sales ? "VENPEDLIN,VENPEDIDOS P" : "COMPEDLIN,COMPEDIDOS P")
            + ",ARTICULOS A,CONTACTOS X WHERE ANYO=P.ANYO AND SERIE=P.SERIE AND NUMERO=P.NUMERO AND ARTICULO*=A.CODIGO AND '"
            + (sales ? 'C' : 'P') + "'=X.TIPO AND " + subject + "=X.CODIGO AND SERVIDO=FALSE");
        where(sql, "FSERVICIO>=?", criterion(criteria, 1));
        where(sql, "FSERVICIO<=?", criterion(criteria, 2));
        where(sql, "ARTICULO=?", criterion(criteria, 3));
        where(sql, subject + "=?", criterion(criteria, 4));
        where(sql, "ALMACEN=?", sales ? null : criterion(criteria, 5));
        include = Boolean.TRUE.equals(criterion(criteria, 6));
        codes = (String) criterion(criteria, 7);
        types = new ExistenceChecker();
        types.attach(this);
        open(rowType, sql.append(" ORDER BY FSERVICIO,HSERVICIO,ANYO,SERIE,NUMERO,LINEA"));
    }

    @Override
    protected boolean fill(SQLRow row, ResultSet rs) throws SQLException
    {
        BigDecimal pending = rs.getBigDecimal("UNIDADES");
        for (String column : new String[] { "UNISERVIDO", "UNIANULADO" })
            if (pending != null && rs.getBigDecimal(column) != null)
                pending = pending.subtract(rs.getBigDecimal(column));
        if (pending == null || pending.signum() <= 0 || !typesPass(types, "ARTTIPOS", "ARTICULO", rs.getObject("ARTICULO"), include, codes))
            return false;
        row.set("FECHA", rs.getObject("FSERVICIO"));
        row.set("HORA", rs.getObject("HSERVICIO"));
        row.set("SUJETO", rs.getObject("X.NOMBREF"));
        row.set("PEDIDO", rs.getObject("ANYO") + "." + rs.getObject("SERIE") + "." + rs.getObject("NUMERO"));
        row.set("REFERENCIA", rs.getObject("P.REFERENCIA"));
        row.set("NOMBRE", rs.getObject("A.NOMBRE") != null ? rs.getObject("A.NOMBRE") : rs.getObject("NOMBRE"));
        row.set("UNIDADES", pending);
        return true;
    }

    @Override
    public void close()
    {
        super.close();
        closeQuietly(types);
    }
}
