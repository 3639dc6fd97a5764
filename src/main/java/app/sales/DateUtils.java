package app.sales;

import lib.util.XDate;

/** Cálculos con las fechas de los ejercicios. */
final class DateUtils {

    private DateUtils() {
    }

    /**
     * The date that stands in the fiscal year given where end stands in its own fiscal year (the
     * years open on the day and month of opening): end moved back by whole years, and an end of
     * month stays one. With an end of 2024-12-31, year 2015 gives 2015-12-31.
     */
    static XDate computeDate(XDate opening, XDate end, int year) {
	XDate date = end;
	for (int i = FiscalYearResolver.resolve(opening, end); i > year; i--)
	    date = XDate.getAnyoAnterior(date);
	return date;
    }
}
