package app.sales;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Creates one more year of a company (GEST_CREAR_EJERCICIO): called with the company, the movement
 * level and the year, the dates left empty, it creates the year's database as the company's first
 * one is created, opening on 1 January and open until 30 April of the next year (the dates that the
 * year dialog proposes).
 */
public class DefaultDataInstaller extends QuoteLineRowSet {

    @Override
    public void execute(XArray args) throws SQLException {
	Integer year = (Integer) args.get(4);
	if (args.get(2) == null && year != null) {
	    GregorianCalendar cal = new GregorianCalendar(year, Calendar.JANUARY, 1);
	    args.set(2, new XDate(cal));
	    if (args.get(3) == null) {
		cal.add(Calendar.MONTH, 16);
		cal.add(Calendar.DATE, -1);
		args.set(3, new XDate(cal));
	    }
	}
	super.execute(args);
    }
}
