/*
 * Lists the order lines whose delivery note is dated strictly after the line's service date, by
 * one SQL query whose tables, joins and subject column switch between sales and purchases. execute
 * settles the criteria, possibly reusing the set stored under INF_PEDIDOS_DESFASE_FECHA, binds
 * each non-null one through where and sets the sales flag that fill reads. fill therefore depends
 * on the last execute.
 */
package app.sales;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * INF_PEDIDOS_DESFASE_FECHA (criteria), as OrderDateLagReport calls it: the order lines served
 * by a delivery note dated after the line's service date (FSERVICIO), for "Ventas" (VENPEDLIN,
 * VENALBLIN) or "Compras" (COMPEDLIN, COMALBLIN). The criteria are (kind, ANYO, SERIE, SUJETO,
 * SERVINI, SERVFIN, FECHAINI, FECHAFIN), each ignored when null; a call with the kind alone uses
 * the criteria of the connection's last full call.
 */
public class ReportOrderDateGap extends ReportListing
{
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        rowType.add("SUJETO", Types.INTEGER);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("ANYO", Types.INTEGER);
        rowType.add("SERIE", Types.CHAR);
        rowType.add("NUMERO", Types.INTEGER);
        rowType.add("FPEDIDO", Types.DATE);
        rowType.add("FSERVICIO", Types.DATE);
        rowType.add("ALBARAN", Types.CHAR);
        rowType.add("FALBARAN", Types.DATE);
        rowType.add("ARTICULO", Types.CHAR);
        rowType.add("DESCRIP", Types.CHAR);
        rowType.add("UNIDADES", Types.DECIMAL);
    }

    private boolean sales;

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        // A criteria array with more than its kind is stored for later calls. One with the kind
        // alone takes the stored array only when the stored kind is equal; otherwise it stays as
        // given.
        XArray criteria = (XArray) parameters.get(0);
        if (criteria.size() > 1)
            setAttribute("INF_PEDIDOS_DESFASE_FECHA", criteria);
        else if (criteria.get(0).equals(criterion((XArray) getAttribute("INF_PEDIDOS_DESFASE_FECHA"), 0)))
            criteria = (XArray) getAttribute("INF_PEDIDOS_DESFASE_FECHA");
        // Kept in a field because fill must build ALBARAN and read FALBARAN from the columns of
        // the same kind.
        sales = "Ventas".equals(criteria.get(0));
        String party = sales ? "P.CLIENTE" : "P.PROVEEDOR";
        // The subject column comes first so fill can read it by position whatever its name. Sales
        // notes take their date from VENALBARANES B, while purchase notes carry their own FECHA. A
        // note dated on the service day itself is not listed.
        StringBuilder sql = new StringBuilder("SELECT " + party + ",X.NOMBREF,PEDANYO,PEDSERIE,PEDNUMERO,P.FPEDIDO,L.FSERVICIO,")
            .append(sales ? "ANYO,SERIE,NUMERO,B.FECHA" : "PROVEEDOR,NUMERO,FECHA").append(",ARTICULO,NOMBRE,UNIDADES FROM ")
            .append(sales ? "VENALBLIN,VENALBARANES B,VENPEDLIN L,VENPEDIDOS P" : "COMALBLIN,COMPEDLIN L,COMPEDIDOS P")
            .append(",CONTACTOS X WHERE PEDANYO=L.ANYO AND PEDSERIE=L.SERIE AND PEDNUMERO=L.NUMERO AND PEDLINEA=L.LINEA")
            .append(" AND PEDANYO=P.ANYO AND PEDSERIE=P.SERIE AND PEDNUMERO=P.NUMERO")
            .append(sales ? " AND ANYO=B.ANYO AND SERIE=B.SERIE AND NUMERO=B.NUMERO AND B.FECHA>L.FSERVICIO AND 'C'=X.TIPO"
                          : " AND FECHA>L.FSERVICIO AND 'P'=X.TIPO")
            .append(" AND " + party + "=X.CODIGO");
        // Condition i binds criteria entry i + 1, so this order must follow the criteria layout:
        // year, series, subject, service dates, then order dates.
        String[] conditions = { "PEDANYO=?", "PEDSERIE=?", party + "=?", "L.FSERVICIO>=?", "L.FSERVICIO<=?", "P.FPEDIDO>=?", "P.FPEDIDO<=?" };
        for (int i = 0; i < conditions.length; i++)
            where(sql, conditions[i], criterion(criteria, i + 1));
        open(rowType, sql.append(" ORDER BY PEDANYO,PEDSERIE,PEDNUMERO"));
    }

    @Override
    protected boolean fill(SQLRow row, ResultSet rs) throws SQLException
    {
        row.set("SUJETO", rs.getObject(1));
        row.set("NOMBRE", rs.getObject("X.NOMBREF"));
        row.set("ANYO", rs.getObject("PEDANYO"));
        row.set("SERIE", rs.getObject("PEDSERIE"));
        row.set("NUMERO", rs.getObject("PEDNUMERO"));
        row.set("FPEDIDO", rs.getObject("P.FPEDIDO"));
        // A sales note shows as year-series-number with the padded series trimmed; for example 24,
        // "A  " and 15 give 24-A-15. A purchase note shows its number alone.
        row.set("ALBARAN", sales ? rs.getObject("ANYO") + "-" + rs.getString("SERIE").trim() + "-" + rs.getObject("NUMERO") : rs.getString("NUMERO"));
        row.set("FALBARAN", rs.getObject(sales ? "B.FECHA" : "FECHA"));
        row.set("DESCRIP", rs.getObject("NOMBRE"));
        return true;
    }
}
