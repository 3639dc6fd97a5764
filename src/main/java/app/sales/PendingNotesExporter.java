/*
 * Writes the pending-notes listing as rows of cells. The constructor runs the listing query and
 * writes a header row, then each `nextRow` call writes one note and moves the query on, returning
 * false once no rows remain.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;

class PendingNotesExporter extends RowReader {

	private SQLQuery query;

	final PendingNotesListing report;

	PendingNotesExporter(PendingNotesListing listing, lib.io.OutputChannel file, Connection cnx, DataRow row) throws IOException {
		super(file);
		this.report = listing;
		this.query = listing.buildQuery(cnx, row);
		addCell("Almacén");
		addCell("Caja");
		addCell("Nota");
		addCell("Fecha");
		addCell("Cliente");
		addCell("Nombre cliente");
		addCell("Total");
		addCell("Entregado");
		addCell("Pendiente");
		addCell("Observaciones");
		endRow();
	}

	@Override
	public boolean nextRow() throws IOException {
		if (!query.hasNext())
			return false;
		BigDecimal total = query.getBigDecimal("TOTAL");
		BigDecimal amountPaid = query.getBigDecimal("ENTREGADO");
		// Pending is total minus delivered, or the full total when nothing was delivered: 50.00
		// with 20.00 delivered gives 30.00.
		BigDecimal pending = total;
		if (amountPaid != null)
			pending = pending.subtract(amountPaid);
		addCell(query.get("ALMACEN"));
		addCell(query.get("CAJA"));
		addCell(query.get("NUMERO"));
		addCell(query.get("FECHA"));
		addCell(query.get("CLIENTE"));
		addCell(query.get("C.NOMBREF"));
		addCell(total);
		addCell(amountPaid);
		addCell(pending);
		addCell(query.get("OBSERV"));
		endRow();
		query.next();
		return true;
	}
}
