/*
 * Lays out the shipments-by-date pages from an already executed query. On the first page the
 * filter lines come first. Each page then holds up to three side-by-side sub-tables of date, note
 * count and package count rows. Running totals accumulate across pages, and one Total row is
 * written once the query is exhausted. State is consumed as pages are made, so pages must be
 * requested in order; the page number itself is ignored.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;

class ShipmentDateReportPages extends ReportSection2 {

	final ShipmentDateReport report;
	private SQLQuery query;
	private TableBuilder detailTable;
	private TableBuilder summaryTable;
	private ArrayList columns;
	private FilterList groups = new FilterList();
	/**
	 * The totals start at 0 and are set to null once the Total row is written, which marks it as
	 * done.
	 */
	private Integer totalAlbaranes = 0, totalBultos = 0;

	ShipmentDateReportPages(ShipmentDateReport rep, Rectangle page, Connection conn, DataRow criteria) {
		super(page);
		report = rep;
		buildGroups(criteria);
		buildColumns();
		this.query = rep.queryAllShipments(conn, criteria);
	}

	private void buildGroups(DataRow criteria) {
		groups.addCode("Agencia", criteria.getValue("ATRANSPORTE"), criteria.getValue("NOMBRE"));
		groups.addRange("Fecha", criteria.getValue("FECHAINI"), criteria.getValue("FECHAFIN"));
		// The list is closed here and then drained line by line by fillRows.
		groups.close();
	}

	private void buildColumns() {
		// A single bold TEXTO column carries the filter lines.
		detailTable = new TableBuilder(getArea(), FontStyle.BOLD);
		detailTable.addColumn("TEXTO", FontStyle.BOLD);
		detailTable.endGroup();

		IntColumnFormat integerFormat = new IntColumnFormat(6);
		summaryTable = new TableBuilder(getArea(), FontStyle.BOLD);
		summaryTable.addColumn("FECHA", "Fecha", new DateFormatter());
		summaryTable.addGap();
		summaryTable.addColumn("ALBARANES", "Albaranes", integerFormat);
		summaryTable.addGap();
		summaryTable.addColumn("BULTOS", "Bultos", integerFormat);
		summaryTable.addGap(-1);
		// The columns are captured before TOTAL is added, so headers and row filling use only
		// FECHA, ALBARANES and BULTOS.
		columns = summaryTable.getColumns();
		summaryTable.endGroup();

		Rectangle r = summaryTable.getColumnBounds("BULTOS");
		// The area is trimmed to end at BULTOS, which makes the sub-table width used by
		// newSubTable.
		summaryTable.getArea().width = r.x + r.width;
		summaryTable.addColumn("TOTAL", -1, Alignment.RIGHT);
		summaryTable.addGap();
		summaryTable.setSpan(0, summaryTable.getColumnBounds("ALBARANES").x);
	}

	/**
	 * Places sub-table 0, 1 or 2 across the page. With a page width of 600 and a sub-table width
	 * of 180, the gap is (600 - 540) / 2 = 30, giving x = 0, 210 and 420. Each starts below the
	 * filter lines when they were printed.
	 */
	private TableBuilder newSubTable(TableBuilder previous, int index) {
		assert index < 3;
		Dimension size = getArea().getSize();
		int subTableWidth = summaryTable.getArea().width;
		int gapWidth = (size.width - subTableWidth * 3) / 2;
		TableBuilder tb = new TableBuilder(summaryTable);
		tb.getArea().x = index * (subTableWidth + gapWidth);
		if (previous != null)
			while (tb.getCurrentY() < previous.getCurrentY())
				tb.newLine();
		tb.printHeaders(columns);
		return tb;
	}

	/**
	 * Returns null once the filters have been printed, so only the first page carries them.
	 */
	private TableBuilder fillRows(ReportPage page) {
		if (groups.isEmpty())
			return null;

		TableBuilder rows = new TableBuilder(detailTable);
		page.add(rows);
		while (!groups.isEmpty()) {
			rows.setValue("TEXTO", (Object) groups.nextLine());
			rows.newLine();
		}
		return rows;
	}

	/**
	 * Nothing is written if the row was already written or fewer than two lines remain: one for
	 * the blank line and one for the total. A later sub-table then gets the next chance.
	 */
	private void addTotals(TableBuilder tb) {
		if (totalAlbaranes == null || tb.remainingLines() < 2)
			return;
		tb.newLine();
		tb.setValue("TOTAL", (Object) "Total:");
		tb.setValue("ALBARANES", totalAlbaranes);
		tb.setValue("BULTOS", totalBultos);
		totalBultos = totalAlbaranes = null;
		tb.underline("ALBARANES", "BULTOS");
	}

	@Override
	public ReportPage getPage(int pageNum) {
		ReportPage page = newPage();
		TableBuilder rows = fillRows(page);

		boolean rowsAdded = false;
		for (int columnNum = 0; columnNum < 3; columnNum++) {
			TableBuilder tb = newSubTable(rows, columnNum);
			int old = tb.remainingLines();

			// Each row is copied into the sub-table and added to the running totals before the
			// query advances.
			while (query.hasNext() && tb.remainingLines() > 0) {
				ReportJob.fillQueryParams(query, columns, tb);
				totalAlbaranes += query.getInt("ALBARANES");
				totalBultos += query.getInt("BULTOS");
				query.next();
			}
			// Lines still free after the loop mean the query is exhausted, so this is where the
			// Total row is attempted.
			if (tb.remainingLines() > 0)
				addTotals(tb);
			// A sub-table that gained no line is not added, and no further sub-table is tried.
			if (tb.remainingLines() == old)
				break;
			page.add(tb);
			rowsAdded = true;
		}
		// A page with no sub-table added is returned as null.
		return rowsAdded ? page : null;
	}

}
