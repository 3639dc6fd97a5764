/*
 * Renders a project profitability table one page at a time, with paired sales and cost columns for
 * materials, labor and other items, then totals, profit and a percentage. The constructor builds
 * the filter lines, a template table and the query. Each getPage call copies the template, writes
 * the filter lines and headers, then reads query rows until the page is full. Running sums are
 * kept in fields across pages, and the grand total line is written once, on the page where the
 * query runs out.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

class ProjectProfitPage extends ReportSection2 {

	/**
	 * A single cursor shared by all getPage calls, so each page resumes where the previous page
	 * stopped.
	 */
	private SQLQuery query;
	private TableBuilder table;
	private ArrayList columns;
	private FilterList criteria;
	/**
	 * Running totals stay null until the first data row is summed. salesMaterials also marks
	 * whether the total line is still due, because addTotals resets it to null after printing.
	 */
	private BigDecimal salesMaterials;
	private BigDecimal salesLabor;
	private BigDecimal salesOther;
	private BigDecimal salesTotal;	
	private BigDecimal costsMaterials;
	private BigDecimal costsLabor;
	private BigDecimal costsOther;
	private BigDecimal costsTotal;	
	ProjectProfitabilityReport owner;

	/**
	 * Filters and the template table are built before the query, which the owner report creates
	 * from the same parameter row.
	 */
	ProjectProfitPage(ProjectProfitabilityReport owner, Rectangle bounds,
					  Connection c, DataRow params) {
		super(bounds);
		this.owner = owner;
		addFilters(params);
		buildTable();
		query = owner.buildQuery(c, params);
	}

	/**
	 * Each criterion comes from the parameter row. fillRows later prints them as bold TEXTO lines
	 * at the top of the page.
	 */
	private void addFilters(DataRow params) {
		criteria = new FilterList();
		criteria.addCode("Cliente", params.getString("CLIENTE"), params.getString("NOMBRE"));
		criteria.addRange("Fecha de proyecto", params.getString("FECHAINI"), params.getString("FECHAFIN"));
		criteria.addRange("Fecha de ventas/trabajos", params.getString("VENTAINI"), params.getString("VENTAFIN"));
	}

	private void buildTable() {

		// One formatter is shared by all money columns; the percentage column gets its own.
		DecimalFormatter r = new DecimalFormatter(10, 2);

		table = new TableBuilder(getBounds(), FontStyle.NORMAL);
		table.addColumn("PROYECTO", "Código", new IntColumnFormat(6));
		table.addGap();
		table.addColumn("NOMBRE", "Nombre");
		
		table.addGap();
		table.addColumn("VENTAS_MAT", "Ventas", r);
		table.addGap();
		table.addColumn("COSTES_MAT", "Costes", r);
		
		table.addGap();
		table.addColumn("VENTAS_MOB", "Ventas", r);
		table.addGap();
		table.addColumn("COSTES_MOB", "Costes", r);
		
		table.addGap();
		table.addColumn("VENTAS_OTR", "Ventas", r);
		table.addGap();
		table.addColumn("COSTES_GAS", "Costes", r);
		
		table.addGap();
		table.addColumn("VENTAS", "Ventas", r);
		table.addGap();
		table.addColumn("COSTES", "Costes", r);
		
		table.addGap();
		table.addColumn("BENEFICIO", "Beneficio", r);
		table.addGap();
		table.addColumn("PORCENT", "%", new DecimalFormatter(6, 2));

		// Only the data columns of the first group are captured. getPage fills exactly these from
		// each query row, and fillRows adds them as the title line.
		columns = table.getColumns();

		table.endGroup();

		// Each span header starts at the left edge of the sales column and ends at the right edge
		// of the cost column. For example, sales at x 100 and costs at x 180 with width 70 give a
		// span width of 180 + 70 - 100 = 150.
		Rectangle v = table.getColumnBounds("VENTAS_MAT");
		Rectangle c = table.getColumnBounds("COSTES_MAT");
		table.addColumn("MAT", v.x, c.x + c.width - v.x, Alignment.CENTER);

		v = table.getColumnBounds("VENTAS_MOB");
		c = table.getColumnBounds("COSTES_MOB");
		table.addColumn("MOB", v.x, c.x + c.width - v.x, Alignment.CENTER);
	
		v = table.getColumnBounds("VENTAS_OTR");
		c = table.getColumnBounds("COSTES_GAS");
		table.addColumn("OTR", v.x, c.x + c.width - v.x, Alignment.CENTER);		
		
		v = table.getColumnBounds("VENTAS");
		c = table.getColumnBounds("COSTES");
		table.addColumn("TOT", v.x, c.x + c.width - v.x, Alignment.CENTER);

		// The TOTAL label sits in the name column and is right-aligned, so "Total:" ends just
		// before the money columns.
		Rectangle n = table.getColumnBounds("NOMBRE");
		table.addColumn("TOTAL", n.x, n.width, Alignment.RIGHT);
		
		table.addColumn("TEXTO", FontStyle.BOLD);

		table.endGroup();
	}

	/**
	 * Writes the page preamble into a fresh table copy. The filter lines are written while lines
	 * remain and criteria is not empty, and a blank line follows only if at least one filter line
	 * was printed. Then come a row of group captions over the span columns, and a row of short
	 * codes followed by the data column titles.
	 */
	private void fillRows(TableBuilder table) {
		boolean empty = true;
		while (table.remainingLines() > 0 && !criteria.isEmpty()) {
			table.setValue("TEXTO", criteria.nextLine());
			table.newLine();
			empty = false;
		}
		if (!empty) {
			table.newLine();
		}
		table.setValue("MAT","Materiales");
		table.setValue("MOB","Mano de obra");
		table.setValue("OTR","Otros / gastos");
		table.setValue("TOT","Totales");
		table.newLine();
		table.setValue("MAT","MAT");
		table.setValue("MOB","MOB");
		table.setValue("OTR","OTR");
		table.setValue("TOT","TOT");
		table.addColumns(columns);
	}

	/**
	 * Writes the grand total line only when the query is exhausted, totals exist and at least two
	 * lines remain (a blank line plus the totals). Otherwise it returns and the next getPage call
	 * tries again. That page writes no data rows, so the total line alone makes remainingLines
	 * drop and the page is returned.
	 */
	private void addTotals(TableBuilder table) {
		if (query.hasNext() || salesMaterials == null || table.remainingLines() < 2) {
			return;
		}
		table.newLine();
		table.setValue("TOTAL", "Total:");
		table.setValue("VENTAS_MAT", salesMaterials);		
		table.setValue("COSTES_MAT", costsMaterials);		
		table.setValue("VENTAS_MOB", salesLabor);
		table.setValue("COSTES_MOB", costsLabor);		
		table.setValue("VENTAS_OTR", salesOther);
		table.setValue("COSTES_GAS", costsOther);		
		table.setValue("VENTAS", salesTotal);				
		table.setValue("COSTES", costsTotal);
		table.setValue("BENEFICIO", salesTotal.subtract(costsTotal));
		table.setValue("PORCENT", AmountMath.computeMarginPercent(true, costsTotal, salesTotal));
		table.underline("VENTAS_MAT", "PORCENT");
		// Clearing this guard stops the total line from being written again on a later call.
		salesMaterials = null;
	}
	
	/**
	 * The first value seeds the sum, and each later value is added to it.
	 */
	private BigDecimal sumColumn (BigDecimal acum, String colname) {
		BigDecimal val = query.getBigDecimal(colname);
		return acum == null ? val : acum.add(val);
	}

	/**
	 * Returns null when nothing past the preamble was written, for example with an empty query or
	 * on a call after the totals were printed.
	 */
	@Override
	public ReportPage getPage(int n) {
		ReportPage page = newPage();
		// Copies the template so each page starts with its full line budget.
		TableBuilder table = new TableBuilder(this.table);
		fillRows(table);
		// Line count after the preamble. It is compared at the end to tell whether any data or
		// total line landed on this page.
		int left = table.remainingLines();
		page.add(table);
		while (query.hasNext() && table.remainingLines() > 0) {
			// Fills the data columns from the current query row, the sums read that same row, and
			// only then does next() move on.
			ReportJob.fillQueryParams(query, columns, table);
			salesMaterials = sumColumn(salesMaterials, "VENTAS_MAT");
			costsMaterials = sumColumn(costsMaterials, "COSTES_MAT");
			salesLabor = sumColumn(salesLabor, "VENTAS_MOB");
			costsLabor = sumColumn(costsLabor, "COSTES_MOB");
			salesOther = sumColumn(salesOther, "VENTAS_OTR");
			costsOther = sumColumn(costsOther, "COSTES_GAS");		
			salesTotal = sumColumn(salesTotal, "VENTAS");
			costsTotal = sumColumn(costsTotal, "COSTES");
			query.next();
		}
		addTotals(table);
		return table.remainingLines() < left ? page : null;
	}
}
