/*
 * Defines the per-client article price report job: the constructor prepares a type filter over
 * TIPOSART and opens the parameter dialog, and the factory methods pass the parameter row on to
 * page and stream writers. createQuery calls INF_CLITARIFAS with six positional arguments from the
 * parameters and the filter.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.io.OutputChannel;

public class ArticlePriceReport extends ReportJob {

    AccountingParams appContext;

    TypeFilter articleClassFilter;

    public ArticlePriceReport(AppContext2 session, AccountingParams acct) {
	super(session, "Listado de tarifas de artículos por cliente");
	// Assigned before the dialog is created because the dialog reads its level limit.
	appContext = acct;
	articleClassFilter = new TypeFilter(session);
	articleClassFilter.setTable("TIPOSART");
	new ArticlePriceDialog(this);
    }

    @Override
    public ReportSection2 createPrintable(Rectangle printArea,
	    Connection conn, DataRow params) {
	return new TariffPage(this, printArea, conn, params);
    }

    @Override
    public RowReader createStreamWriter(OutputChannel file,
	    Connection conn, DataRow params) throws IOException {
	return new ClientTariffRows(this, file, conn, params);
    }

    @Override public SQLQuery createQuery(Connection conn, DataRow params) {
	SQLQuery query = new SQLQuery(conn, "CALL INF_CLITARIFAS (?,?,?,?,?,?)");
	int k = 1;
	query.set(k++, params.getValue("CLIENTE"));
	query.set(k++, params.getValue("FAMILIA"));
	query.set(k++, params.getValue("TARIFAS"));
	query.set(k++, params.getValue("ALFABETICO"));
	query.set(k++, articleClassFilter.getMode());
	query.set(k++, articleClassFilter.getSelection());
	query.run();
	return query;
    }
}
