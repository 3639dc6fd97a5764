/*
 * Sets up the seller sales listing: the constructor opens its parameter dialog, and both the
 * printed report and the row stream get their data through buildQuery.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

public class SellerSalesReport extends ReportJob {

	AccountingParams context;

	public SellerSalesReport(AppContext2 m, AccountingParams context) {
		super(m, "Listado de Ventas por Vendedor");
		this.context = context;
		new SellerSalesParams(this);
	}

	@Override
	public ReportSection2 createPrintable(Rectangle q, Connection cn, DataRow p) {
		return new SalesByClerkReport(this, q, cn, p);
	}

	@Override
	public RowReader createStreamWriter(lib.io.OutputChannel out, Connection cn, DataRow p) throws IOException {
		return new SellerSalesWriter(this, out, cn, p);
	}

	/**
	 * Passes seller, start date, end date and warehouse in the order of the procedure's four
	 * placeholders and returns the query after running it.
	 */
	SQLQuery buildQuery(Connection cn, DataRow p) {
		SQLQuery q = new SQLQuery(cn, "CALL INF_TPVVENDEDOR (?,?,?,?)");

		int i = 1;
		q.set(i++, p.getValue("VENDEDOR"));
		q.set(i++, p.getValue("FECHAINI"));
		q.set(i++, p.getValue("FECHAFIN"));
		q.set(i++, p.getValue("ALMACEN"));

		q.run();
		return q;
	}
}
