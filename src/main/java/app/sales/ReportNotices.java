/*
 * Lists the notices with their client's contact name, ordered by date, year and number, under up
 * to five optional criteria. The base SQL already holds " WHERE ", so where joins each non-null
 * criterion with AND, and open binds them in that order; e.g. only client 15 gives "... AND
 * CLIENTE=?" with one parameter.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * INF_AVISOS (criteria): the notices (AVISOS) with their client's name, by date. The criteria are
 * (FECHAINI, FECHAFIN, CLIENTE, OPERARIO, SITUACION), each ignored when null.
 */
public class ReportNotices extends ReportListing
{
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        rowType.add("ANYO", Types.INTEGER);
        rowType.add("NUMERO", Types.INTEGER);
        rowType.add("FECHA", Types.DATE);
        rowType.add("HORA", Types.TIME);
        rowType.add("CLIENTE", Types.INTEGER);
        rowType.add("NOMBREF", Types.CHAR);
        rowType.add("OPERARIO", Types.INTEGER);
        rowType.add("SITUACION", Types.CHAR);
        rowType.add("USUARIO", Types.CHAR);
        rowType.add("OBSERV", Types.CHAR);
    }

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        // FECHAINI and FECHAFIN bound the date inclusively; either may be null, leaving that side
        // open.
        XArray criteria = (XArray) parameters.get(0);
        // 'C'=C.TIPO keeps only the contacts of type C.
        StringBuilder sql = new StringBuilder("SELECT ANYO,NUMERO,FECHA,HORA,CLIENTE,C.NOMBREF,OPERARIO,SITUACION,USUARIO,OBSERV"
            + " FROM AVISOS,CONTACTOS C WHERE 'C'=C.TIPO AND CLIENTE=C.CODIGO");
        where(sql, "FECHA>=?", criterion(criteria, 0));
        where(sql, "FECHA<=?", criterion(criteria, 1));
        where(sql, "CLIENTE=?", criterion(criteria, 2));
        where(sql, "OPERARIO=?", criterion(criteria, 3));
        where(sql, "SITUACION=?", criterion(criteria, 4));
        open(rowType, sql.append(" ORDER BY FECHA,ANYO,NUMERO"));
    }
}
