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
	 * Totals start at zero and are set to null once printed, so addTotals writes them only once.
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
		groups.a("Agencia", criteria.getValue("ATRANSPORTE"), criteria.getValue("NOMBRE"));
		groups.b("Fecha", criteria.getValue("FECHAINI"), criteria.getValue("FECHAFIN"));
		groups.c();
	}

	private void buildColumns() {
		detailTable = new TableBuilder(h(), FontStyle.b);
		detailTable.a("TEXTO", FontStyle.R);
		detailTable.b();

		IntColumnFormat integerFormat = new IntColumnFormat(6);
		summaryTable = new TableBuilder(h(), FontStyle.b);
		summaryTable.a("FECHA", "Fecha", new DateFormatter());
		summaryTable.d();
		summaryTable.a("ALBARANES", "Albaranes", integerFormat);
		summaryTable.d();
		summaryTable.a("BULTOS", "Bultos", integerFormat);
		summaryTable.a(-1);
		columns = summaryTable.c();
		summaryTable.b();

		Rectangle r = summaryTable.c("BULTOS");
		// The summary width ends at the right edge of BULTOS, so three copies can sit side by side
		// on one page.
		summaryTable.l().width = r.x + r.width;
		summaryTable.a("TOTAL", -1, Alignment.RIGHT);
		summaryTable.d();
		summaryTable.a(0, summaryTable.c("ALBARANES").x);
	}

	private TableBuilder newSubTable(TableBuilder previous, int index) {
		assert index < 3;
		Dimension size = h();
		int subTableWidth = summaryTable.l().width;
		// Spare width is split into two gaps, e.g. page 600, column 180: (600 - 540) / 2 = 30, so
		// columns start at 0, 210 and 420.
		int gapWidth = (size.width - subTableWidth * 3) / 2;
		TableBuilder tb = new TableBuilder(summaryTable);
		tb.l().x = index * (subTableWidth + gapWidth);
		// Moves this column down until it is level with the filter rows printed above it.
		if (previous != null)
			while (tb.h() < previous.h())
				tb.e();
		tb.a(columns);
		return tb;
	}

	/**
	 * Returns null when there are no filter lines; otherwise every filter line goes onto this
	 * page.
	 */
	private TableBuilder fillRows(ReportPage page) {
		if (groups.b())
			return null;

		TableBuilder rows = new TableBuilder(detailTable);
		page.a(rows);
		while (!groups.b()) {
			rows.a("TEXTO", (Object) groups.e());
			rows.e();
		}
		return rows;
	}

	private void addTotals(TableBuilder tb) {
		// Needs at least two free rows, one to skip and one for the totals.
		if (totalAlbaranes == null || tb.k() < 2)
			return;
		tb.e();
		tb.a("TOTAL", (Object) "Total:");
		tb.a("ALBARANES", totalAlbaranes);
		tb.a("BULTOS", totalBultos);
		totalBultos = totalAlbaranes = null;
		tb.f("ALBARANES", "BULTOS");
	}

	@Override
	public ReportPage getPage(int pageNum) {
		ReportPage page = a();
		TableBuilder rows = fillRows(page);

		boolean rowsAdded = false;
		for (int columnNum = 0; columnNum < 3; columnNum++) {
			TableBuilder tb = newSubTable(rows, columnNum);
			int old = tb.k();

			// Fills this column until the query ends or the column has no free rows.
			while (query.hasNext() && tb.k() > 0) {
				ReportJob.a(query, columns, tb);
				totalAlbaranes += query.getInt("ALBARANES");
				totalBultos += query.getInt("BULTOS");
				query.next();
			}
			if (tb.k() > 0)
				addTotals(tb);
			// A column that took no rows ends the page; a page with no columns returns null, which
			// ends the report.
			if (tb.k() == old)
				break;
			page.a(tb);
			rowsAdded = true;
		}
		return rowsAdded ? page : null;
	}

}
