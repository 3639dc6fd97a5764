/*
 * Inserts a job into AVISOS from a map of columns and returns the key and defaulted values of the
 * inserted row. execute validates the map and copies it into the row of an AbstractLineEditor
 * created on first use. It then sets or defaults the year, date, time, situation, NOFACTFIN and
 * user, and inserts the row. The year comes from a FiscalYearResolver, also created on first use.
 * nextRow returns the result row once per execute, and close releases both helpers.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;
import lib.util.XTime;

/**
 * Procedimiento almacenado para dar de alta un nuevo trabajo.
 */
public class NewJobProcedure extends Procedure {
    private FiscalYearResolver yearSequence;
    private AbstractLineEditor jobInserter;
    private boolean ready;
    private final SQLRow resultRow = createRow(jobRowType);
    private static final SQLRowType jobRowType;

    static {
	jobRowType = new SQLRowType();
	jobRowType.add("ANYO", Types.INTEGER);
	jobRowType.add("NUMERO", Types.INTEGER);
	jobRowType.add("FECHA", Types.DATE);
	jobRowType.add("HORA", Types.TIME);
	jobRowType.add("USUARIO", Types.CHAR);
	jobRowType.add("SITUACION", Types.CHAR);
    }

    public NewJobProcedure () {}

    @Override
    public void execute (XArray parameters) throws SQLException {
	if (parameters.size() != 1)
	    throw new SQLException("XNEW_TRABAJO sólo admite un parámetro "+
				   "de tipo 'Map' con los datos del nuevo "+
				   "trabajo.");
	XMap xmap = (XMap) parameters.get(0);
	// The caller may not supply ANYO or NUMERO. ANYO is set below from the date, and NUMERO is
	// never set in this method.
	requireNull(xmap, "ANYO");
	requireNull(xmap, "NUMERO");
	upperCaseField(xmap, "DEPARTAMENTO");
	// The date is resolved before the row is filled because the year is derived from it.
	XDate date = getDateOrNow(xmap);
	if (jobInserter == null) {
	    jobInserter = new AbstractLineEditor();
	    jobInserter.attach(this);
	}
	jobInserter.setTable("AVISOS", "ANYO,NUMERO", true);
	SQLRow jobRow = jobInserter.getRow();
	// The map is copied first, so the sets that follow override any same-named keys it holds.
	jobRow.set(xmap);
	jobRow.set("ANYO", nextYear(date));
	jobRow.set("FECHA", date);
	jobRow.set("HORA", getTimeOrNow(xmap));
	jobRow.set("SITUACION", getSituation(xmap));
	// setIfNull keeps a value the map supplied and fills NOFACTFIN and USUARIO only when they are
	// still null after the copy.
	setIfNull(jobRow, "NOFACTFIN", Boolean.valueOf(false));
	setIfNull(jobRow, "USUARIO", getUserName());
	jobInserter.insert();
	// resultRow has only the six columns declared in jobRowType and is filled from jobRow after
	// insert().
	resultRow.set(jobRow);
	ready = true;
    }

    private XDate getDateOrNow (XMap xmap) {
	XDate result = xmap.getDate("FECHA");
	if (result == null) result = new XDate();
	return result;
    }

    private XTime getTimeOrNow (XMap xmap) {
	XTime result = xmap.getTime("HORA");
	if (result == null) result = new XTime();
	return result;
    }

    /**
     * A missing SITUACION becomes "0", and only "0" to "3" are accepted. For example, "4" throws
     * IllegalArgumentException before anything is inserted.
     */
    private String getSituation (XMap xmap) {
	String result = xmap.getString("SITUACION");
	if (result == null) result = "0";
	switch (result) {
	    case "0": case "1": case "2": case "3":
	    return result;
	    default:
	    throw new IllegalArgumentException("Situación errónea: " + result);
	}
    }

    /**
     * The resolver is kept until close, so repeated executes share it.
     */
    private Integer nextYear (XDate date) throws SQLException {
	if (yearSequence == null) {
	    yearSequence = new FiscalYearResolver();
	    yearSequence.attach(this);
	}
	return yearSequence.yearOf(date);
    }

    private void requireNull (XMap xmap, String key) throws SQLException {
	if (xmap.get(key) != null)
	    throw new SQLException("La columna " + key + " debe ser NULL.");
    }

    private void upperCaseField (XMap xmap, String key) {
	String value = xmap.getString(key);
	if (value != null) xmap.put(key, value.toUpperCase());
    }

    private void setIfNull (SQLRow row, String key, Object def) {
	if (row.isNull(key)) row.set(key, def);
    }

    @Override
    public SQLRow nextRow () {
	boolean wasReady = ready;
	ready = false;
	return wasReady ? resultRow : null;
    }

    @Override
    public void close () {
	closeQuietly(yearSequence);
	closeQuietly(jobInserter);
    }
}
