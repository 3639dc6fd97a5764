/*
 * Prints pending notes as pages. The constructor builds the column layout and runs the query. Each
 * `getPage` call copies that layout and fills rows while room remains, each note followed by its
 * observation lines. Observation lines that do not fit carry over to the next page, and the grand
 * total is added at the end. A page on which nothing was added is returned as `null`.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Imprime las notas pendientes de cobro
 * 
 */
class PendingNotesPage extends ReportSection2 {

	private SQLQuery query;

	private TableBuilder table;

	private BigDecimal pendingTotal = Amounts.ZERO;

	private LinkedList pendingObservations = new LinkedList();

	final PendingNotesListing report;

	PendingNotesPage(PendingNotesListing listing, Rectangle rect, Connection cnx, DataRow row) {
		super(rect);
		this.report = listing;
		buildColumns();
		this.query = listing.buildQuery(cnx, row);
	}

	/**
	 * `headers` is taken before the second and third groups are added. The observation group
	 * starts at the date column. The `TOTAL` label column is right-aligned and ends at the right
	 * edge of `ENTREGADO`, so the label sits just left of the pending column.
	 */
	private void buildColumns() {
		table = new TableBuilder(getArea(), FontStyle.REGULAR);
		table.addColumn("CAJA", "Caja", "123.12");
		table.addGap();
		table.addColumn("NOTA", "Nota", new IntColumnFormat(6));
		table.addGap();
		table.addColumn("FECHA", "Fecha", new DateFormatter());
		table.addGap();
		table.addColumn("CLIENTE", "", new IntColumnFormat(report.filter.getLevelLimit()));
		table.addGap();
		table.addColumn("NOMBRE", "Cliente");
		table.addGap();
		table.addColumn("IMPORTE", "Total", new DecimalFormatter(7, 2));
		table.addGap();
		table.addColumn("ENTREGADO", "Entregado", new DecimalFormatter(7, 2));
		table.addGap();
		table.addColumn("PENDIENTE", "Pendiente", new DecimalFormatter(8, 2));
		ArrayList headers = table.getColumns();
		// el campo observaciones va en una segunda linea a partir de la columna fecha
		table.endGroup();
		table.moveTo(table.getColumnBounds("FECHA").x);
		table.addColumn("OBSERV", FontStyle.SMALL);
		table.endGroup();
		Rectangle pen = table.getColumnBounds("ENTREGADO");
		table.addColumn("TOTAL", 0, pen.x + pen.width, Alignment.RIGHT);
		table.printHeaders(headers);
	}

	/**
	 * Draws carried-over observation lines while the page has room; any left over wait for the
	 * next page.
	 */
	private void addObservations(TableBuilder table) {
		while (table.remainingLines() > 0 && !pendingObservations.isEmpty()) {
			table.setValue("OBSERV", pendingObservations.removeFirst());
			table.newLine();
		}
	}

	/**
	 * Needs two free rows, with no notes or observations left. Setting `pendingTotal` to `null`
	 * afterwards prints the total only once. If the last page is full, the next call prints only
	 * the total.
	 */
	private void addGrandTotal(TableBuilder table) {
		if (pendingTotal != null && table.remainingLines() > 1 && !query.hasNext()) {
			// solo pintar el total al final y si queda sitio despues de imprimir todas las observaciones
			if (pendingObservations.isEmpty()) {
				table.newLine();
				table.setValue("TOTAL", (Object) "Total:");
				table.setValue("PENDIENTE", pendingTotal);
				table.underline("PENDIENTE", "PENDIENTE");
				pendingTotal = null;
			}
		}
	}

	@Override
	public ReportPage getPage(int i) {
		ReportPage page = newPage();
		TableBuilder pageTable = new TableBuilder(table);
		final int plen = pageTable.remainingLines();
		page.add(pageTable);
		addObservations(pageTable);
		while (pageTable.remainingLines() > 0 && query.hasNext()) {
			BigDecimal total = query.getBigDecimal("TOTAL");
			BigDecimal amountPaid = query.getBigDecimal("ENTREGADO");
			BigDecimal pending = total;
			if (amountPaid != null)
				pending = pending.subtract(amountPaid);
			// Pending is total minus delivered, or the whole total when nothing was delivered.
			pendingTotal = pendingTotal.add(pending);
			pageTable.setValue("CAJA", (Object) (query.get("ALMACEN") + "." + query.get("CAJA")));
			pageTable.setValue("NOTA", query.get("NUMERO"));
			pageTable.setValue("FECHA", query.get("FECHA"));
			pageTable.setValue("CLIENTE", query.get("CLIENTE"));
			pageTable.setValue("NOMBRE", query.get("C.NOMBREF"));
			pageTable.setValue("IMPORTE", total);
			pageTable.setValue("ENTREGADO", amountPaid);
			pageTable.setValue("PENDIENTE", pending);
			// recuadro de la fila desde la caja hasta el pendiente
			pageTable.underline("CAJA", "PENDIENTE");
			// Replaces the carried list with this note's observation lines, which follow right
			// after the note.
			pendingObservations = pageTable.splitLines("OBSERV", query.getString("OBSERV"));
			query.next();
			addObservations(pageTable);
		}
		addGrandTotal(pageTable);
		// Comparing with the starting row count tells whether anything was added; `null` ends the
		// report.
		return plen == pageTable.remainingLines() ? null : page;
	}
}
