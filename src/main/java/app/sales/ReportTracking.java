package app.sales;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * INF_SEGUIMIENTO (criteria): the follow-up entries of the contacts (CONTACTOSEG), with the
 * contact's and the operator's names and the kind of follow-up (SEGTIPOS), by date. The criteria
 * are (FECHAINI, FECHAFIN, CONTIP, CONCOD, SEGTIPO, OPERARIO), each ignored when null.
 */
public class ReportTracking extends ReportListing
{
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        rowType.add("FECHA", Types.DATE);
        rowType.add("CONTIP", Types.CHAR);
        rowType.add("CONCOD", Types.INTEGER);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("SEGTIPO", Types.CHAR);
        rowType.add("TIPONOMBRE", Types.CHAR);
        rowType.add("OPERARIO", Types.INTEGER);
        rowType.add("OPENOMBRE", Types.CHAR);
        rowType.add("OBSERV", Types.CHAR);
    }

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        XArray criteria = (XArray) parameters.get(0);
        StringBuilder sql = new StringBuilder("SELECT FECHA,CONTIP,CONCOD,C.NOMBREF,SEGTIPO,T.NOMBRE,OPERARIO,O.NOMBREF,OBSERV"
            + " FROM CONTACTOSEG,CONTACTOS C,SEGTIPOS T,CONTACTOS O WHERE CONTIP=C.TIPO AND CONCOD=C.CODIGO AND SEGTIPO=T.CODIGO"
            + " AND 'O'*=O.TIPO AND OPERARIO*=O.CODIGO");
        String[] conditions = { "FECHA>=?", "FECHA<=?", "CONTIP=?", "CONCOD=?", "SEGTIPO=?", "OPERARIO=?" };
        for (int i = 0; i < conditions.length; i++)
            where(sql, conditions[i], criterion(criteria, i));
        open(rowType, sql.append(" ORDER BY FECHA,CONTIP,CONCOD,LINEA"));
    }

    @Override
    protected boolean fill(SQLRow row, ResultSet rs) throws SQLException
    {
        row.set("NOMBRE", rs.getObject("C.NOMBREF"));
        row.set("TIPONOMBRE", rs.getObject("T.NOMBRE"));
        row.set("OPENOMBRE", rs.getObject("O.NOMBREF"));
        return true;
    }
}
