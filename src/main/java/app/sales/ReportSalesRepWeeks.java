package app.sales;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.temporal.IsoFields;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;
import lib.util.XDate;

/**
 * INF_REPVENSEMANAS (criteria): the sales delivery notes (VENALBARANES) of each representative
 * summed for each week (ISO week of the note's date): number of notes and their total. The
 * criteria are (FECHAINI, FECHAFIN, REPRESENTANTE), each ignored when null.
 */
public class ReportSalesRepWeeks extends ReportListing
{
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        rowType.add("REPRESENTANTE", Types.INTEGER);
        rowType.add("SEMANA", Types.INTEGER);
        rowType.add("FECHA", Types.DATE);
        rowType.add("ALBARANES", Types.DECIMAL);
        rowType.add("TOTALBARAN", Types.DECIMAL);
    }

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        XArray criteria = (XArray) parameters.get(0);
        StringBuilder sql = new StringBuilder("SELECT REPRESENTANTE,FECHA,TOTALBARAN FROM VENALBARANES");
        where(sql, "FECHA>=?", criterion(criteria, 0));
        where(sql, "FECHA<=?", criterion(criteria, 1));
        where(sql, "REPRESENTANTE=?", criterion(criteria, 2));
        group(new String[] { "REPRESENTANTE", "FECHA" }, "ALBARANES", "TOTALBARAN");
        open(rowType, sql.append(" ORDER BY REPRESENTANTE,FECHA"));
    }

    /** Notes of the same week share the key FECHA. */
    @Override
    protected Object key(ResultSet rs, String column) throws SQLException
    {
        return column.equals("FECHA") ? week(rs) : super.key(rs, column);
    }

    private static Integer week(ResultSet rs) throws SQLException
    {
        XDate date = XDate.get(rs.getObject("FECHA"));
        if (date == null)
            return null;
        LocalDate day = LocalDate.of(date.getAnyo(), date.getMes(), date.getDia());
        return day.get(IsoFields.WEEK_BASED_YEAR) * 100 + day.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
    }

    @Override
    protected boolean fill(SQLRow row, ResultSet rs) throws SQLException
    {
        row.set("SEMANA", week(rs));
        row.set("ALBARANES", BigDecimal.ONE);
        return true;
    }
}
