package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;
import lib.util.XTime;

/**
 * INF_OPERARIOS_HORAS (FECHAINI, FECHAFIN, OPERARIO, DEPARTAMENTO, DETALLAR), as WorkerHoursReport
 * calls it: the hours that each operator recorded (OPERHORAS), one row for each record when
 * DETALLAR is true, else one row for each operator with the hours added up. Null criteria are
 * ignored.
 */
public class ReportOperatorHours extends ReportListing
{
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        rowType.add("OPERARIO", Types.INTEGER);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("DEPARTAMENTO", Types.CHAR);
        rowType.add("FECHA", Types.DATE);
        rowType.add("HORAINI", Types.TIME);
        rowType.add("HORAFIN", Types.TIME);
        rowType.add("HORAS", Types.DECIMAL);
    }

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        StringBuilder sql = new StringBuilder("SELECT OPERARIO,C.NOMBREF,P.DEPARTAMENTO,FECHA,HORAINI,HORAFIN"
            + " FROM OPERHORAS,OPERARIOS P,CONTACTOS C WHERE OPERARIO=P.CODIGO AND 'O'=C.TIPO AND OPERARIO=C.CODIGO");
        where(sql, "FECHA>=?", parameters.get(0));
        where(sql, "FECHA<=?", parameters.get(1));
        where(sql, "OPERARIO=?", parameters.get(2));
        where(sql, "P.DEPARTAMENTO=?", parameters.get(3));
        if (!Boolean.TRUE.equals(parameters.get(4)))
            group(new String[] { "OPERARIO" }, "HORAS");
        open(rowType, sql.append(" ORDER BY OPERARIO,FECHA,HORAINI"));
    }

    @Override
    protected boolean fill(SQLRow row, ResultSet rs) throws SQLException
    {
        row.set("NOMBRE", rs.getObject("C.NOMBREF"));
        XTime start = XTime.get(rs.getObject("HORAINI")), end = XTime.get(rs.getObject("HORAFIN"));
        if (start != null && end != null)
            row.set("HORAS", BigDecimal.valueOf(end.getTime() - start.getTime()).divide(BigDecimal.valueOf(3600000), 2, RoundingMode.HALF_UP));
        return true;
    }
}
