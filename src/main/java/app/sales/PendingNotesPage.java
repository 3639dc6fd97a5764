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

	private BigDecimal pendingTotal = Defaults.ZERO;

	private LinkedList pendingObservations = new LinkedList();

	final PendingNotesListing report;

	PendingNotesPage(PendingNotesListing listing, Rectangle rect, Connection cnx, DataRow row) {
		super(rect);
		this.report = listing;
		buildColumns();
		// buildColumns needs report.filter and runs first; the query is run here, before any page.
		this.query = listing.buildQuery(cnx, row);
	}

	private void buildColumns() {
		table = new TableBuilder(getArea(), FontStyle.REGULAR);
		table.addSizedColumn("CAJA", "Caja", "123.12");
		table.addSeparator();
		table.addFormattedColumn("NOTA", "Nota", new IntColumnFormat(6));
		table.addSeparator();
		table.addFormattedColumn("FECHA", "Fecha", new DateFormatter());
		table.addSeparator();
		table.addFormattedColumn("CLIENTE", "", new IntColumnFormat(report.filter.getContactCodeLength()));
		table.addSeparator();
		table.addColumn("NOMBRE", "Cliente");
		table.addSeparator();
		table.addFormattedColumn("IMPORTE", "Total", new DecimalFormatter(7, 2));
		table.addSeparator();
		table.addFormattedColumn("ENTREGADO", "Entregado", new DecimalFormatter(7, 2));
		table.addSeparator();
		table.addFormattedColumn("PENDIENTE", "Pendiente", new DecimalFormatter(8, 2));
		// Headers are captured before the extra layout lines are added, then restored, so the
		// header row shows only the first line's columns.
		ArrayList headers = table.getHeaders();
		// el campo observaciones va en una segunda linea a partir de la columna fecha
		table.newLayoutLine();
		table.setIndent(table.getColumnBounds("FECHA").x);
		table.addStyledColumn("OBSERV", FontStyle.SMALL);
		table.newLayoutLine();
		Rectangle pen = table.getColumnBounds("ENTREGADO");
		// The label spans from the left edge to the end of ENTREGADO, right-aligned, so "Total:"
		// sits just left of PENDIENTE.
		table.addColumnAt("TOTAL", 0, pen.x + pen.width, Alignment.RIGHT);
		table.setHeaders(headers);
	}

	private void addObservations(TableBuilder table) {
		while (table.getFreeRows() > 0 && !pendingObservations.isEmpty()) {
			table.setValue("OBSERV", pendingObservations.removeFirst());
			table.nextRow();
		}
	}

	private void addGrandTotal(TableBuilder table) {
		// Needs two free rows, one blank and one for the total. Setting pendingTotal to null marks
		// it printed so later pages do not repeat it.
		if (pendingTotal != null && table.getFreeRows() > 1 && !query.hasNext()) {
			// solo pintar el total al final y si queda sitio despues de imprimir todas las observaciones
			if (pendingObservations.isEmpty()) {
				table.nextRow();
				table.setValue("TOTAL", (Object) "Total:");
				table.setValue("PENDIENTE", pendingTotal);
				table.box("PENDIENTE", "PENDIENTE");
				pendingTotal = null;
			}
		}
	}

	@Override
	public ReportPage getPage(int i) {
		ReportPage page = newPage();
		// Each page starts from a copy of the template table.
		TableBuilder pageTable = new TableBuilder(table);
		final int plen = pageTable.getFreeRows();
		page.add(pageTable);
		// Observations left over from a note on the previous page are printed first.
		addObservations(pageTable);
		while (pageTable.getFreeRows() > 0 && query.hasNext()) {
			BigDecimal total = query.getBigDecimal("TOTAL");
			BigDecimal amountPaid = query.getBigDecimal("ENTREGADO");
			BigDecimal pending = total;
			if (amountPaid != null)
				pending = pending.subtract(amountPaid);
			// pendingTotal becomes null only after the query is exhausted, so this add never sees
			// null.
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
			pageTable.box("CAJA", "PENDIENTE");
			pendingObservations = pageTable.wrapText("OBSERV", query.getString("OBSERV"));
			query.next();
			addObservations(pageTable);
		}
		addGrandTotal(pageTable);
		// A page that gained no rows returns null, which ends the report.
		return plen == pageTable.getFreeRows() ? null : page;
	}
}
