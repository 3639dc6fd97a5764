/*
 * Counts and totals the sales delivery notes of each representative and client that pass the
 * optional date, representative and client criteria, and names each client by its contact's
 * NOMBREF. The SQL is built with the inherited where, group and open calls, and fill supplies the
 * name and the per-note count.
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * INF_REPVENCLI (criteria): the sales delivery notes (VENALBARANES) of each representative summed
 * for each client: number of notes and their total. The criteria are (FECHAINI, FECHAFIN,
 * REPRESENTANTE, CLIENTE), each ignored when null.
 */
public class ReportSalesRepCustomers extends ReportListing
{
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        rowType.add("REPRESENTANTE", Types.INTEGER);
        rowType.add("CLIENTE", Types.INTEGER);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("ALBARANES", Types.DECIMAL);
        rowType.add("TOTALBARAN", Types.DECIMAL);
    }

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        XArray criteria = (XArray) parameters.get(0);
        StringBuilder sql = new StringBuilder("SELECT REPRESENTANTE,CLIENTE,X.NOMBREF,TOTALBARAN FROM VENALBARANES,CLIENTES C,CONTACTOS X"
            + " WHERE CLIENTE=C.CODIGO AND C.TIPO=X.TIPO AND C.CODIGO=X.CODIGO");
        where(sql, "FECHA>=?", criterion(criteria, 0));
        where(sql, "FECHA<=?", criterion(criteria, 1));
        where(sql, "REPRESENTANTE=?", criterion(criteria, 2));
        where(sql, "CLIENTE=?", criterion(criteria, 3));
        // REPRESENTANTE and CLIENTE form the group key, and ALBARANES and TOTALBARAN are the
        // columns the javadoc describes as summed over each group.
        group(new String[] { "REPRESENTANTE", "CLIENTE" }, "ALBARANES", "TOTALBARAN");
        open(rowType, sql.append(" ORDER BY REPRESENTANTE,CLIENTE"));
    }

    @Override
    protected boolean fill(SQLRow row, ResultSet rs) throws SQLException
    {
        row.set("NOMBRE", rs.getObject("X.NOMBREF"));
        // Each note contributes one to ALBARANES, so summing it over a group gives the group's
        // number of notes.
        row.set("ALBARANES", BigDecimal.ONE);
        return true;
    }
}
