/*
 * Builds one query of the offers joined to their supplier's contact, passes each criterion in turn
 * to where to narrow it, and hands the result to open with the row type, whose columns follow the
 * same order as the select list.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * INF_COMOFERTAS (criteria): the purchase offers (COMOFERTAS) with their supplier's name, the
 * situation and the order made from each. The criteria are (FECHAINI, FECHAFIN, PROVEEDOR,
 * SITUACION), each ignored when null.
 */
public class ReportPurchaseOffers extends ReportListing
{
    /**
     * Shared by all calls and filled once by the static block below.
     */
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        rowType.add("ANYO", Types.INTEGER);
        rowType.add("NUMERO", Types.INTEGER);
        rowType.add("FECHA", Types.DATE);
        rowType.add("PROVEEDOR", Types.INTEGER);
        rowType.add("NOMBREF", Types.CHAR);
        rowType.add("SITUACION", Types.CHAR);
        rowType.add("TOTAL", Types.DECIMAL);
        rowType.add("PEDANYO", Types.INTEGER);
        rowType.add("PEDSERIE", Types.CHAR);
        rowType.add("PEDNUMERO", Types.INTEGER);
    }

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        // The criteria arrive nested as one array in the first parameter, not as the parameters
        // themselves.
        XArray criteria = (XArray) parameters.get(0);
        // 'P'=X.TIPO keeps to supplier contacts, since CONTACTOS also holds other types under the
        // same CODIGO range.
        StringBuilder sql = new StringBuilder("SELECT ANYO,NUMERO,FECHA,PROVEEDOR,X.NOMBREF,SITUACION,TOTAL,PEDANYO,PEDSERIE,PEDNUMERO"
            + " FROM COMOFERTAS,CONTACTOS X WHERE 'P'=X.TIPO AND PROVEEDOR=X.CODIGO");
        where(sql, "FECHA>=?", criterion(criteria, 0));
        where(sql, "FECHA<=?", criterion(criteria, 1));
        where(sql, "PROVEEDOR=?", criterion(criteria, 2));
        where(sql, "SITUACION=?", criterion(criteria, 3));
        // Offers come sorted by year, then number within it, not by date or supplier.
        open(rowType, sql.append(" ORDER BY ANYO,NUMERO"));
    }
}
