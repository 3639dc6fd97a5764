/*
 * Lays out the printed pages of a warehouse inventory listing from WarehouseInventoryReport's
 * inventory query. The constructor reads the arguments and runs the query, buildColumns sets the
 * template table in grid, and each getPage call copies that template and fills it until the page
 * or the result runs out. A row with FAMILIA closes the previous family total and opens a new
 * group. A row with ARTICULO is an article line whose units and amounts go into the family and
 * grand totals. Other rows are series or warehouse lines under the article before them. The
 * running totals are kept in fields so they carry across pages.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XDate;

public class MovementRowSource extends ReportSection2 {

	private SQLQuery query;
	private TableBuilder grid;
	private boolean articleSeries, groupByArticle;
	private String warehouseName, valuation;
	private XDate date;
	/**
	 * null means no family group is open. Both start null, so the first FAMILIA row prints no
	 * family total.
	 */
	private BigDecimal familyUnits, familyAmount;
	/**
	 * These are set to null once the grand total is printed, so it is printed only once.
	 */
	private BigDecimal totalUnits = Amounts.ZERO, totalAmount = Amounts.ZERO;

	final WarehouseInventoryReport report;

	protected MovementRowSource(WarehouseInventoryReport report, Rectangle pageBounds,
			Connection connection, DataRow arguments) {
		super(pageBounds);
		this.report = report;
		if (! arguments.isNull("ALMACEN"))
			warehouseName = arguments.getString("ALMACEN") + " : " + report.paramsPanel.warehouseLabel.getString();
		articleSeries = arguments.getBoolean("ARTSERIES");
		// When a warehouse is given, grouping is forced, so warehouse lines under an article
		// appear only when no warehouse filter is given.
		groupByArticle = arguments.getBoolean("AGRUPAR") || warehouseName != null;
		valuation = arguments.getString("VALORAR");
		date = arguments.getDate("FECHA");
		query = report.runInventoryQuery(connection, arguments);
	}

	protected void buildColumns(DataRow arguments, FontStyle valueStyle, FontStyle smallStyle) {
		String labelBase = codeHeader(articleSeries);
		String labelName = articleHeader(articleSeries, groupByArticle);
		TableBuilder tb = grid = new TableBuilder(getArea(), valueStyle);
		tb.addColumn("ARTICULO", smallStyle, labelBase, new TextFormat(15));
		tb.addGap();
		tb.addColumn("NOMBRE", labelName);
		tb.addGap();
		tb.addColumn("CAJAS", "Cajas", new IntColumnFormat(7));
		tb.addGap();
		tb.addColumn("UNIDADES", "Unidades", ArticleCodeField.quantityFormat(7, report.context));
		if (valuation != null) {
			tb.addGap();
			tb.addColumn("PRECIO", report.valuationLabel(valuation), new DecimalFormatter(6));
			tb.addGap();
			tb.addColumn("IMPORTE", "Importe", new DecimalFormatter(10, 2));
		}
		// The list is taken before the family and title groups are added, and those columns are
		// added again at the end of the template.
		ArrayList totalColumns = tb.getColumns();
		tb.endGroup();

		tb.moveTo(-1);
		tb.addColumn("ALMACEN", new IntColumnFormat(3));
		tb.setSpan(0, tb.getColumnBounds("ARTICULO").width);
		tb.moveTo(tb.getColumnBounds("NOMBRE").x);
		tb.addColumn("FAMILIA", FontStyle.HEADING, -1);
		tb.endGroup();
		if (articleSeries)
			addSeriesColumn(tb, totalColumns);
		Rectangle cr = tb.getColumnBounds("CAJAS");
		// The total label is right-aligned to end at the right edge of CAJAS, which puts "Total
		// familia:" just left of the units figure.
		tb.addColumn("TOTAL", 0, cr.x + cr.width, Alignment.RIGHT);
		if (date != null || warehouseName != null) {
			tb.addColumn("TEXTO", FontStyle.PLAIN, -1);
			tb.endGroup();
			if (date != null)
				tb.setValue("TEXTO", (Object) ("  Fecha:  " + date.getDMY()));
			if (warehouseName != null)
				tb.setValue("TEXTO", (Object) ("Almacén:  " + warehouseName));
			tb.newLine();
			tb.newLine();
		}
		tb.addColumns(totalColumns);
	}

	protected String codeHeader(boolean showSeries) {
		return "C\u00f3digo";
	}

	protected String articleHeader(boolean showSeries, boolean groupByArticle) {
		// Ungrouped listings put warehouse lines in the name column, so its heading names both.
		return groupByArticle? "Artículo" : "Artículo / Almacén";
	}

	protected void addSeriesColumn(TableBuilder tb, ArrayList totalColumns) {
		tb.moveTo(-1);
		tb.addColumn("ARTSERIE", FontStyle.PLAIN, "Serie", new TextFormat(15));
		tb.moveTo(tb.getColumnBounds("NOMBRE").x);
		// The series column is added to the columns that are added back at the end of the
		// template.
		totalColumns.add("ARTSERIE");
	}

	protected String addSeriesValue(TableBuilder tb, SQLQuery query) {
		tb.setValue("ARTSERIE", query.get("ARTSERIE"));
		return  "ARTSERIE";
	}

	private boolean startFamilyGroup(TableBuilder tb) {
		// The family needs two lines. Returning false leaves the FAMILIA row unread so that it
		// starts the next page.
		if (tb.remainingLines() < 2)
			return false;
		tb.newLine();
		tb.setValue("FAMILIA", (Object) ( "Familia:  " + query.get("FAMILIA") + "  :  " +
					query.get("NOMBRE")));
		tb.newLine();
		// The sums are reset only after the heading is written, so a failed start leaves the
		// previous state unchanged.
		familyUnits = familyAmount = Amounts.ZERO;
		return true;
	}

	private boolean endFamilyGroup(TableBuilder tb) {
		if (tb.remainingLines() < 2)
			return false;
		// A null value means there is nothing to close, as before the first family or after a
		// total already printed.
		if (familyUnits != null) {
			tb.newLine();
			tb.setValue("TOTAL", (Object) "Total familia:");
			tb.setValue("UNIDADES", familyUnits);
			if (valuation != null)
				tb.setValue("IMPORTE", familyAmount);
			tb.underline("UNIDADES", valuation == null? "UNIDADES" : "IMPORTE");
			// Setting null keeps the total from printing twice. If the total fits but the new
			// family does not, the same FAMILIA row comes back on the next page, and this call
			// then skips straight to returning true.
			familyUnits = familyAmount = null;
		}
		return true;
	}

	private void endGrandTotal(TableBuilder tb) {
		// With one line or less remaining, totalUnits stays set and the total is written by the
		// next getPage call.
		if (totalUnits != null && tb.remainingLines() > 1) {
			tb.newLine();
			tb.setValue("TOTAL", (Object) "Total general:");
			tb.setValue("UNIDADES", totalUnits);
			if (valuation != null)
				tb.setValue("IMPORTE", totalAmount);
			tb.underline("UNIDADES", valuation == null? "UNIDADES" : "IMPORTE");
			totalUnits = null;
		}
	}

	@Override
	public ReportPage getPage(int remainingHeight) throws SQLException {
		ReportPage page = newPage();
		TableBuilder rt = new TableBuilder(grid);
		// rh0 records the free lines on the new page, so the end of the method can tell whether
		// anything was written.
		int rh0 = rt.remainingLines();
		page.add(rt);
		// Una fila con FAMILIA cierra el grupo anterior y abre uno nuevo.
		while (query.hasNext() && rt.remainingLines() > 0) {
			if (query.get("FAMILIA") != null) {
				// Breaking before query.next() keeps the FAMILIA row for the next page.
				if (! endFamilyGroup(rt) || ! startFamilyGroup(rt))
					break;
			} else {
				String idCol = "ARTICULO", endCol = "UNIDADES";
				String idStr = query.getString("ARTICULO");
				BigDecimal units = query.getBigDecimal("UNIDADES");
				if (idStr != null) {
					rt.setValue("ARTICULO", (Object) idStr);
					rt.setValue("NOMBRE", query.get("NOMBRE"));
					// Only article rows add to the totals, so series and warehouse lines are not
					// counted twice.
					familyUnits = familyUnits.add(units);
					totalUnits = totalUnits.add(units);
					if (valuation != null) {
						BigDecimal amount = query.getBigDecimal("IMPORTE");
						familyAmount = familyAmount.add(amount);
						totalAmount = totalAmount.add(amount);
					}
				} else if (articleSeries) {
					assert groupByArticle;
					idCol = addSeriesValue(rt, query);
				} else {
					assert ! groupByArticle;
					idCol = "ALMACEN";
					rt.setValue("ALMACEN", query.get("ALMACEN"));
					rt.setValue("NOMBRE", query.get("NOMBRE"));
				}
				rt.setValue("CAJAS", query.get("CAJAS"));
				rt.setValue("UNIDADES", units);
				if (valuation != null) {
					rt.setValue("PRECIO", query.get("PRECIO"));
					rt.setValue("IMPORTE", query.get("IMPORTE"));
					endCol = "IMPORTE";
				}
				rt.underline(idCol, endCol);
				// A blank line separates the last series or warehouse line of an article from the
				// next article row.
				if (idStr == null && rt.remainingLines() > 0 && query.hasNext2() && query.get2("ARTICULO") != null)
					rt.newLine();
			}
			query.next();
		}
		// The closing totals are written only after the result is used up. If the family total
		// does not fit, both totals move to the next call.
		if (! query.hasNext())
			if (endFamilyGroup(rt))
				endGrandTotal(rt);
		// Sólo se devuelve la página si se ha escrito alguna línea.
		return rt.remainingLines() < rh0? page : null;
	}

}
