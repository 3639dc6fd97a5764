package app.sales;

import bd4.jdbc.Procedure;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;

import lib.util.XDate;

/**
 * The fiscal year that a date belongs to. A fiscal year is named by the calendar year of its
 * opening date (PARCONT.FECHA0) and lasts twelve months from it: with an opening date of
 * 2024-07-01, 2025-06-30 belongs to 2024 and 2025-07-01 to 2025.
 */
public class FiscalYearResolver extends Procedure {

    private XDate openingDate;

    /** The fiscal year of date, by the opening date of this company's PARCONT row. */
    public Integer yearOf(XDate date) throws SQLException {
	if (openingDate == null) {
	    try (PreparedStatement statement = prepare("SELECT FECHA0 FROM PARCONT WHERE CODIGO=1");
		 ResultSet rows = statement.executeQuery()) {
		if (!rows.next() || rows.getObject("FECHA0") == null)
		    throw new SQLException("No están definidos los parámetros contables.");
		openingDate = XDate.get(rows.getObject("FECHA0"));
	    }
	}
	return resolve(openingDate, date);
    }

    /** The fiscal year of date for the years that open on the day and month of openingDate. */
    public static int resolve(XDate openingDate, XDate date) {
	int year = date.getAnyo();
	GregorianCalendar start = new GregorianCalendar();
	start.setTime(openingDate);
	start.set(GregorianCalendar.YEAR, year);
	// The year that opens this calendar year has not begun yet: the date is in the one before.
	if (date.compareTo(new XDate(start)) < 0)
	    year--;
	// Years are named after the calendar year in which they open.
	return year;
    }
}
