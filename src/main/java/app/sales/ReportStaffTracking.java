package app.sales;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * INF_SEG_PERSONAL (criteria): the follow-up entries that the staff wrote on their possible
 * clients (OPERCLISEG), by operator and date, with the operator's and the possible client's
 * (OPERCLIENTES) names and the kind of follow-up (SEGTIPOS), when it has one. The criteria are
 * (FECHAINI, FECHAFIN, OPERARIO, CLIENTE, SEGTIPO), each ignored when null.
 */
public class ReportStaffTracking extends ReportListing
{
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        rowType.add("OPERARIO", Types.INTEGER);
        rowType.add("OPENOMBRE", Types.CHAR);
        rowType.add("FECHA", Types.DATE);
        rowType.add("CLIENTE", Types.INTEGER);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("SEGTIPO", Types.CHAR);
        rowType.add("TIPONOMBRE", Types.CHAR);
        rowType.add("OBSERV", Types.CHAR);
    }

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        XArray criteria = (XArray) parameters.get(0);
        StringBuilder sql = new StringBuilder("SELECT OPERARIO,O.NOMBREF,FECHA,CLIENTE,C.NOMBREF,SEGTIPO,T.NOMBRE,OBSERV"
            + " FROM OPERCLISEG,CONTACTOS O,OPERCLIENTES C,SEGTIPOS T WHERE 'O'=O.TIPO AND OPERARIO=O.CODIGO"
            + " AND CLIENTE=C.CODIGO AND SEGTIPO*=T.CODIGO");
        String[] conditions = { "FECHA>=?", "FECHA<=?", "OPERARIO=?", "CLIENTE=?", "SEGTIPO=?" };
        for (int i = 0; i < conditions.length; i++)
            where(sql, conditions[i], criterion(criteria, i));
        open(rowType, sql.append(" ORDER BY OPERARIO,FECHA"));
    }

    @Override
    protected boolean fill(SQLRow row, ResultSet rs) throws SQLException
    {
        row.set("OPENOMBRE", rs.getObject("O.NOMBREF"));
        row.set("NOMBRE", rs.getObject("C.NOMBREF"));
        row.set("TIPONOMBRE", rs.getObject("T.NOMBRE"));
        return true;
    }
}
