/*
 * Returns the latest fiscal year of a company as a single row with one ANYO column. The query is
 * prepared on the first execute and reused until close. execute fills resultRow and sets ready,
 * and nextRow returns that row once and then null.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

/**
 * Procedimiento almacenado para obtener el último ejercicio
 * de una empresa.
 */
public class GetFiscalYearProcedure extends Procedure {
    private PreparedStatement yearQuery;
    private boolean ready;
    private final SQLRow resultRow = createRow(yearRowType);
    private static final SQLRowType yearRowType;

    static {
	yearRowType = new SQLRowType();
	yearRowType.add("ANYO", Types.INTEGER);
    }

    /** Crear un procedimiento para obtener el año más reciente. */
    public GetFiscalYearProcedure () {}

    @Override
    public void execute (XArray parameters) throws SQLException {
	if (parameters.size() != 1)
	    throw new SQLException("XGET_ANYO sólo admite un parámetro: "+
				   "el nº de empresa.");
	Integer empresa = (Integer) parameters.get(0);
	if (yearQuery == null) {
	    // Ordering by ANYO descending within the company's index range puts the highest year
	    // first. Only that first row is read, so a fetch size of 1 is enough.
	    yearQuery = prepare("SELECT ANYO FROM BDDATOS "+
			     "ORDER BY EMPRESA,ANYO DESC INDEX EMPRESA=?");
	    yearQuery.setFetchSize(1);
	}
	yearQuery.setObject(1, empresa);
	ResultSet resultSet = yearQuery.executeQuery();
	// A company with no BDDATOS rows raises an error here instead of giving a null result.
	if (!resultSet.next())
	    throw new SQLException("La empresa "+empresa+" no tiene "+
				   "ejercicios.");
	// The row takes its value from the ResultSet, which is already on its first row, the highest
	// year.
	resultRow.set("ANYO", resultSet);
	ready = true;
    }

    @Override
    public SQLRow nextRow () {
	boolean wasReady = ready;
	ready = false;
	return wasReady ? resultRow : null;
    }

    @Override
    public void close () {
	closeQuietly(yearQuery);
	yearQuery = null;
    }
}
