package app.sales;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * INF_TPV_PERIODO (criteria): the point of sale's sales (TICKETS) of a period, for each warehouse,
 * till and day, the totals of tickets (TIPO T), invoices (F) and notes (N) apart; parked tickets
 * (A) are left out. The criteria are (FECHAINI, FECHAFIN, ALMACEN, CAJA), each ignored when null.
 */
public class ReportPosPeriod extends ReportListing
{
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        rowType.add("ALMACEN", Types.INTEGER);
        rowType.add("CAJA", Types.INTEGER);
        rowType.add("FECHA", Types.DATE);
        rowType.add("TICKETTOT", Types.DECIMAL);
        rowType.add("FACTURATOT", Types.DECIMAL);
        rowType.add("NOTATOT", Types.DECIMAL);
    }

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        XArray criteria = (XArray) parameters.get(0);
        StringBuilder sql = new StringBuilder("SELECT ALMACEN,CAJA,FECHA,TIPO,TOTAL FROM TICKETS WHERE TIPO<>'A'");
        where(sql, "FECHA>=?", criterion(criteria, 0));
        where(sql, "FECHA<=?", criterion(criteria, 1));
        where(sql, "ALMACEN=?", criterion(criteria, 2));
        where(sql, "CAJA=?", criterion(criteria, 3));
        group(new String[] { "ALMACEN", "CAJA", "FECHA" }, "TICKETTOT", "FACTURATOT", "NOTATOT");
        open(rowType, sql.append(" ORDER BY ALMACEN,CAJA,FECHA"));
    }

    @Override
    protected boolean fill(SQLRow row, ResultSet rs) throws SQLException
    {
        String type = rs.getString("TIPO").trim();
        row.set("TICKETTOT", Amounts.ZERO);
        row.set("FACTURATOT", Amounts.ZERO);
        row.set("NOTATOT", Amounts.ZERO);
        row.set(type.equals("T") ? "TICKETTOT" : type.equals("F") ? "FACTURATOT" : "NOTATOT", rs.getBigDecimal("TOTAL"));
        return true;
    }
}
