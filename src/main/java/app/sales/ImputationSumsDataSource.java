/*
 * Runs the imputation sums report for one parameter row. createQuery packs six parameters into a
 * single array and passes it to a stored procedure call. createPrintable returns an
 * ImputationSumsPage for paged output, and createStreamWriter returns an AccountTotalsRowSource
 * for row output, which reads the query back through getQuery.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.Connection;

import lib.io.OutputChannel;
import lib.util.XArray;

class ImputationSumsDataSource extends JobRunner {
	final ImputationSumsReport owner;

	public ImputationSumsDataSource(ImputationSumsReport reportService, DataRow params)
                throws ValidationException, EOFException, FileNotFoundException, 
				InterruptedIOException, SocketException {
		super (reportService, params);
		owner = reportService;
	}

	@Override
    public SQLQuery createQuery (Connection conn, DataRow params) {
        // The procedure receives a single array argument, so the call relies on the element order
        // IMPUTACION, CUENTAINI, CUENTAFIN, NIVEL, FECHAINI, FECHAFIN; these keys are bound in
        // ImputationSumsPanel.
        XArray writer = new XArray();
        writer.add(params.getValue("IMPUTACION"));
        writer.add(params.getValue("CUENTAINI"));
        writer.add(params.getValue("CUENTAFIN"));
        writer.add(params.getValue("NIVEL"));
        writer.add(params.getValue("FECHAINI"));
        writer.add(params.getValue("FECHAFIN"));
        SQLQuery query = new SQLQuery (conn, "CALL INF_IMPUTACIONES (?)");
        registerQuery(query);
        query.set(1, writer);
        return query;
    }

	@Override
    public ReportSection2 createPrintable (Rectangle bounds,
                        Connection conn, DataRow params) {
		return new ImputationSumsPage (this, bounds, params);
    }

	@Override
	public RowReader createStreamWriter(OutputChannel w, Connection conn,
			DataRow params) throws IOException {
		return new AccountTotalsRowSource(this, w);
	}

}
