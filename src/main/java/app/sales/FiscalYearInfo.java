package app.sales;

import bd4.jdbc.Procedure;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XDate;

/**
 * The dates of the fiscal year, read once from the company's PARCONT row: index 0 is the opening
 * date, 1 to 12 the start of each period and 13 the last date of the year; and the lock date,
 * before which no entry may change.
 */
public class FiscalYearInfo extends Procedure {

    private XDate[] dates;
    private XDate lockDate;

    /** The date of the given index, 0 to 13. */
    public XDate getPeriodDate(int index) throws SQLException {
	load();
	return dates[index];
    }

    public XDate getLockDate() throws SQLException {
	load();
	return lockDate;
    }

    private void load() throws SQLException {
	if (dates != null)
	    return;
	StringBuilder sql = new StringBuilder("SELECT FECHABLOQ");
	for (int index = 0; index < 14; index++)
	    sql.append(",FECHA").append(index);
	sql.append(" FROM PARCONT WHERE CODIGO=1");
	try (PreparedStatement statement = prepare(sql.toString());
	     ResultSet rows = statement.executeQuery()) {
	    if (!rows.next())
		throw new SQLException("No están definidos los parámetros contables.");
	    XDate[] read = new XDate[14];
	    for (int index = 0; index < 14; index++)
		read[index] = XDate.get(rows.getObject("FECHA" + index));
	    lockDate = XDate.get(rows.getObject("FECHABLOQ"));
	    dates = read;
	}
    }
}
