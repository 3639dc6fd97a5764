/*
 * Streams the seller sales query as rows: the constructor writes a six-cell heading row, and each
 * nextRow call writes the current query row's cells in the same order, then advances.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

class SellerSalesWriter extends RowReader {
	private SQLQuery q;
	final SellerSalesReport report;

	SellerSalesWriter(SellerSalesReport report, lib.io.OutputChannel out, Connection cn, DataRow p) throws IOException {
		super(out);
		this.report = report;
		q = report.buildQuery(cn, p);
		addCell("Vendedor");
		addCell("Nombre Vendedor");
		addCell("Fecha");
		addCell("Tickets");
		addCell("Facturas");
		addCell("Albaranes");
		endRow();
	}

	/**
	 * Returns false once the query has no current row.
	 */
	@Override
	public boolean nextRow() throws IOException {
		if (!q.hasNext())
			return false;

		addCell(q.get("VENDEDOR"));
		addCell(q.get("NOMBRE"));
		addCell(q.get("FECHA"));
		addCell(q.get("TICKETTOT"));
		addCell(q.get("FACTURATOT"));
		addCell(q.get("ALBTOT"));
		endRow();
		q.next();
		return true;
	}
}
