package app.sales;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * INF_COMISIONES_COBROS (criteria): as {@link ReportCommissionSales} for the collections, one row
 * for each collection (COBROS) no longer pending (SITUACION not '0'), due in the period, of the
 * clients of a representative, with its amount as the base and the client's commission rate.
 * REPRESENTANTE comes as "code : name". The criteria are (FECHAINI, FECHAFIN, REPRESENTANTE), on
 * the due date, each ignored when null.
 */
public class ReportCommissionCollections extends ReportListing
{
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        rowType.add("REPRESENTANTE", Types.CHAR);
        rowType.add("CODIGO", Types.INTEGER);
        rowType.add("FECHA", Types.DATE);
        rowType.add("CLIENTE", Types.INTEGER);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("BASE", Types.DECIMAL);
        rowType.add("PORCENT", Types.DECIMAL);
        rowType.add("COMISION", Types.DECIMAL);
    }

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        XArray criteria = (XArray) parameters.get(0);
        StringBuilder sql = new StringBuilder("SELECT C.REPRESENTANTE,R.NOMBREF,CODIGO,FECHAVEN,CLIENTE,X.NOMBREF,IMPORTE,C.COMISION"
            + " FROM COBROS,CLIENTES C,CONTACTOS X,CONTACTOS R WHERE SITUACION<>'0' AND CLIENTE=C.CODIGO AND C.TIPO=X.TIPO"
            + " AND C.CODIGO=X.CODIGO AND 'R'=R.TIPO AND C.REPRESENTANTE=R.CODIGO");
        where(sql, "FECHAVEN>=?", criterion(criteria, 0));
        where(sql, "FECHAVEN<=?", criterion(criteria, 1));
        where(sql, "C.REPRESENTANTE=?", criterion(criteria, 2));
        open(rowType, sql.append(" ORDER BY C.REPRESENTANTE,FECHAVEN"));
    }

    @Override
    protected boolean fill(SQLRow row, ResultSet rs) throws SQLException
    {
        row.set("REPRESENTANTE", rs.getInt("C.REPRESENTANTE") + " : " + rs.getString("R.NOMBREF"));
        row.set("FECHA", rs.getObject("FECHAVEN"));
        row.set("NOMBRE", rs.getObject("X.NOMBREF"));
        row.set("BASE", rs.getBigDecimal("IMPORTE"));
        row.set("PORCENT", rs.getBigDecimal("C.COMISION"));
        row.set("COMISION", percent(rs.getBigDecimal("IMPORTE"), rs.getBigDecimal("C.COMISION")));
        return true;
    }
}
