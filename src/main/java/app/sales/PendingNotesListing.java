/*
 * Report job for pending notes. It opens the filter pane and returns either printable pages or a
 * stream writer, both reading the query from `buildQuery`.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;

/**
 * Listado de notas pendientes
 * 
 */
public class PendingNotesListing extends ReportJob {

	public PendingNotesListing(AppContext2 app, AccountingParams params) {
		super(app, "Listado de notas pendientes");
		// Set before the pane is created, because the pane reads `filter.getLevelLimit()` in its
		// constructor.
		filter = params;
		new PendingNotesFilterPane(this);
	}

	@Override
	public ReportSection2 createPrintable(Rectangle rect, Connection cnx, DataRow row) {
		return new PendingNotesPage(this, rect, cnx, row);
	}

	@Override
	public RowReader createStreamWriter(lib.io.OutputChannel file, Connection cnx, DataRow row) throws IOException {
		return new PendingNotesExporter(this, file, cnx, row);
	}

	/**
	 * Each optional filter adds a placeholder and its value in the same order, so `params[i]`
	 * binds to placeholder `i + 1`. `ORDEN` must be `FECHA` or `CLIENTE`. The query has already
	 * run when it is returned.
	 */
	SQLQuery buildQuery(Connection cnx, DataRow row) {
		StringBuilder queryString = new StringBuilder();
		ArrayList<Object> params = new ArrayList<>();
		queryString.append("SELECT ALMACEN,CAJA,NUMERO,FECHA,");
		queryString.append("CLIENTE,C.NOMBREF,TOTAL,ENTREGADO,OBSERV ");
		queryString.append("FROM TICKETS,CONTACTOS C ");
		queryString.append("WHERE 'C'=C.TIPO AND CLIENTE=C.CODIGO");
		if (!row.isNull("ALMACEN")) {
			queryString.append(" AND ALMACEN=?");
			params.add(row.getValue("ALMACEN"));
		}
		if (!row.isNull("CAJA")) {
			queryString.append(" AND CAJA=?");
			params.add(row.getValue("CAJA"));
		}
		if (!row.isNull("CLIENTE")) {
			queryString.append(" AND CLIENTE=?");
			params.add(row.getValue("CLIENTE"));
		}
		queryString.append(" ORDER BY PENDIENTE,TIPO,");
		if (row.getValue("ORDEN").equals("FECHA"))
			queryString.append("FECHA,CODIGO ");
		else if (row.getValue("ORDEN").equals("CLIENTE"))
			queryString.append("CLIENTE,CODIGO ");
		else
			throw new AssertionError();
		queryString.append(" INDEX PENDIENTE=TRUE,TIPO='N'");
		// Ordering by client with a client given binds the client a second time in the `INDEX`
		// clause: warehouse plus client gives the parameters warehouse, client, client.
		if (row.getValue("ORDEN").equals("CLIENTE") && !row.isNull("CLIENTE")) {
			queryString.append(",CLIENTE=?");
			params.add(row.getValue("CLIENTE"));
		}
		SQLQuery query = new SQLQuery(cnx, queryString.toString());
		for (int i = 0; i < params.size(); i++)
			query.set(i + 1, params.get(i));
		query.run();
		return query;
	}

	// - P R O P I E D A D E S --------------------------------------------

	AccountingParams filter;
}
