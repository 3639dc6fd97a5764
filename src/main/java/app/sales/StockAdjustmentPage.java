/*
 * Lays out the printable stock-adjustment listing one page at a time. The constructor builds a
 * column template from the parameters and runs the report's query. Each getPage call copies that
 * template and writes rows while lines remain, grouped by adjustment type and then by article,
 * with per-article subtotals and per-type totals. State kept between calls (current type and
 * article, running sums, pending observation lines) lets a group carry on over the next page, so
 * pages must be requested in order.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

import lib.util.ObjectUtil;

class StockAdjustmentPage extends ReportSection2 {

	private SQLQuery query;
	private TableBuilder table;
	/**
	 * Keys of the columns copied straight from each query row. configureColumns removes CAJAS and
	 * COSTE because getPage fills those two itself.
	 */
	private ArrayList columnKeys;
	private Integer currentType;
	private String currentArticle;
	/**
	 * Observation lines still to print. It stays null when observations were not requested, so
	 * null also means observations are switched off.
	 */
	private LinkedList observations;
	private boolean valueAtCost;
	/**
	 * articleLines counts the detail rows in the current article. The subtotals cover the current
	 * article, and the totals cover the current adjustment type.
	 */
	private int articleLines = 0, boxesSubtotal = 0, boxesTotal = 0;
	private BigDecimal boxSize, unitsSubtotal = Amounts.ZERO,
		costSubtotal = Amounts.ZERO, unitsTotal = Amounts.ZERO,
		costTotal = Amounts.ZERO;

	final StockAdjustmentReport report;

	StockAdjustmentPage (StockAdjustmentReport report, Rectangle pageFormat,
		Connection con, DataRow params)
	{
		super (pageFormat);
		this.report = report;
		if (params.getBoolean ("OBSERV")) observations = new LinkedList ();
		valueAtCost = params.getBoolean ("VALORAR");
		configureColumns (params);
		query = report.buildQuery (con, params);
	}

	private void configureColumns (DataRow params)
	{
		// A warehouse column appears only when no single warehouse was chosen.
		boolean showWarehouse = params.isNull ("ALMACEN");
		FontStyle style, articleStyle;
		// Strong style when valuing across all warehouses, normal when neither applies, emphasis
		// when exactly one of the two applies.
		if (valueAtCost && showWarehouse) {
			style = FontStyle.STRONG;
			articleStyle = FontStyle.STRONG_RIGHT;
		} else if (!valueAtCost && !showWarehouse) {
			style = FontStyle.NORMAL;
			articleStyle = FontStyle.NORMAL_RIGHT;
		} else {
			style = FontStyle.EMPHASIS;
			articleStyle = FontStyle.EMPHASIS_RIGHT;
		}

		TableBuilder builder = table = new TableBuilder (getArea (), style);
		builder.addColumn ("ARTICULO", articleStyle, "Artículo", new TextFormat (15));
		builder.addGap ();
		builder.addColumn ("A.NOMBRE", "Nombre", -2);
		builder.addGap ();
		builder.addColumn ("FECHA", "Fecha", new DateFormatter ());
		builder.addGap ();
		if (showWarehouse) {
			builder.addColumn ("ALMACEN", "", new IntColumnFormat (3));
			builder.addGap ();
			builder.addColumn ("M.NOMBRE", "Almacén", -1);
			builder.addGap ();
		}
		builder.addColumn ("CAJAS", "Cajas", new IntColumnFormat (7));
		builder.addGap ();
		builder.addColumn ("UNIDADES", "Unidades", ArticleCodeField.quantityFormat (7, report.config));
		if (valueAtCost) {
			builder.addGap ();
			builder.addColumn ("COSTE", "Coste", new DecimalFormatter (9, 2));
		}
		// Registrar las claves de las columnas
		columnKeys = builder.getColumns ();
		
		// Second group: the subtotal and total label, spanning from the left edge to where the
		// boxes column starts.
		builder.endGroup ();
		builder.addColumn ("TOTAL", -1, Alignment.RIGHT);
		builder.addGap ();
		builder.setSpan (0, builder.getColumnBounds ("CAJAS").x);
		// The type heading and the observation text both start under the name column. The
		// observation text spans up to the boxes column.
		int x = builder.getColumnBounds ("A.NOMBRE").x;
		builder.moveTo (x);
		builder.addColumn ("TIPO", FontStyle.HEADING, -1);
		builder.endGroup ();
		builder.addColumn ("OBSERV", FontStyle.EMPHASIS, -1);
		builder.addGap ();
		builder.setSpan (x, builder.getColumnBounds ("CAJAS").x - x);
		// The filter summary above the headings is written only when at least one of the date,
		// family or warehouse filters is set.
		if (!params.isNull ("FECHAINI") || !params.isNull ("FECHAFIN")
			|| !params.isNull ("FAMILIA") || !params.isNull ("ALMACEN")) {
			builder.addColumn ("TEXTO", FontStyle.NORMAL_RIGHT, -1);
			builder.endGroup ();
			if (!params.isNull ("FECHAINI")) {
				builder.setValue ("TEXTO", "  Desde:  "
					+ params.getDate ("FECHAINI").getDMY ());
				if (params.isNull ("FECHAFIN")) builder.newLine ();
			}
			if (!params.isNull ("FECHAFIN"))
				builder.setValue ("TEXTO", (Object)
					("  Hasta:  " + params.getDate ("FECHAFIN").getDMY ()));
			if (!params.isNull ("FAMILIA"))
				builder.setValue ("TEXTO", (Object)
					("Familia:  " + params.getString ("FAMILIA")
						+ " : " + params.getString ("F.NOMBRE")));
			if (!params.isNull ("ALMACEN"))
				builder.setValue ("TEXTO", (Object)
					("Almacén:  " + params.getString ("ALMACEN")
						+ " : " + params.getString ("M.NOMBRE")));
			builder.newLine ();
			builder.newLine ();
		}
		// CAJAS and COSTE are dropped only after the headings are added, because getPage computes
		// these values rather than copying them from the query.
		builder.addColumns (columnKeys);
		columnKeys.remove ("CAJAS");
		columnKeys.remove ("COSTE");
	}

	private void addObservations (TableBuilder builder)
	{
		// Writes pending observation lines while at least one line is free and leaves the rest for
		// the next page.
		if (observations == null || observations.isEmpty ()) return;
		while (!observations.isEmpty () && builder.remainingLines () >= 1)
			builder.setValue ("OBSERV", observations.removeFirst ());
		builder.newLine ();
	}

	private void addSubtotal (TableBuilder table)
		throws SQLException
	{
		// A subtotal line is written only when the article had two or more rows; for example, rows
		// of 4, 5 and 1 units give "Total artículo:" with 10. Otherwise a separator line is added
		// when the current and next rows share an article, when no rows remain, or when the
		// current row's type differs.
		if (articleLines > 1) {
			table.setValue ("TOTAL", (Object) "Total artículo:");
			table.setValue ("UNIDADES", unitsSubtotal);
			table.setValue ("CAJAS", BoxCalculator.computeBoxes
				(unitsSubtotal, boxSize, boxesSubtotal));
			if (valueAtCost) {
				table.setValue ("COSTE", costSubtotal);
				table.mergeCells ("CAJAS", "COSTE");
			} else {
				table.mergeCells ("CAJAS", "UNIDADES");
			}
			table.newLine ();
		} else if (query.hasNext2 () && ObjectUtil.equal (query.get ("ARTICULO"),
			query.get2 ("ARTICULO")) || !query.hasNext () ||
			!ObjectUtil.equal (currentType, query.get ("TIPO"))) {
			table.newLine ();
		}
		// The article's box count rolls into the type total whether or not a subtotal line was
		// written. All the article counters then reset.
		boxesTotal += boxesSubtotal;
		articleLines = boxesSubtotal = 0;
		unitsSubtotal = costSubtotal = Amounts.ZERO;
	}

	private void addGrandTotal (TableBuilder table)
	{
		table.setValue ("TOTAL", (Object) "Total ajuste:");
		table.setValue ("CAJAS", Integer.valueOf (boxesTotal));
		table.setValue ("UNIDADES", unitsTotal);
		if (valueAtCost) {
			table.setValue ("COSTE", costTotal);
			table.mergeCells ("CAJAS", "COSTE");
		} else {
			table.mergeCells ("CAJAS", "UNIDADES");
		}
		// Resetting the type sums makes the next adjustment type start from zero.
		boxesTotal = 0;
		unitsTotal = costTotal = Amounts.ZERO;
	}

	@Override
	public ReportPage getPage(int i)
		throws SQLException
	{
		// Each page writes into a copy of the template built in configureColumns, so the template
		// itself is never filled in.
		ReportPage page = newPage ();
		TableBuilder v = new TableBuilder (table);
		// Checked at the end: if nothing was written on the page, null is returned instead of the
		// page.
		int initialHeight = v.remainingLines ();
		page.add (v);
		// Añadir si quedan observaciones de la página anterior
		addObservations (v);
		while (query.hasNext () && v.remainingLines () >= 1) {
			// A new article group starts when the article changes, or when the type changes after
			// rows were already counted for this article.
			if (!ObjectUtil.equal (currentArticle, query.get ("ARTICULO"))
				|| articleLines > 0 && !ObjectUtil.equal (currentType, query.get ("TIPO"))) {
				if (currentArticle != null) {
					// At least three free lines are needed for a subtotal. Otherwise the loop
					// stops, and because query.next has not been called, the next page starts
					// again from the same row.
					if (v.remainingLines () < 3) break;
					addSubtotal (v);
				}
				currentArticle = query.getString ("ARTICULO");
				boxSize = query.getBigDecimal ("A.UNICAJA");
			}
			if (!ObjectUtil.equal (currentType, query.get ("TIPO"))) {
				// A type change needs five free lines: room for the previous type's total plus the
				// new heading and the lines around it.
				if (v.remainingLines () < 5) break;
				if (currentType != null) addGrandTotal (v);
				currentType = (Integer) query.get ("TIPO");
				v.newLine ();
				v.setValue ("TIPO", (Object) ("Ajuste:  "
					+ currentType + " : " + query.get ("T.NOMBRE")));
				v.newLine ();
				v.newLine ();
			}
			BigDecimal units = query.getBigDecimal ("UNIDADES");
			Integer boxes = (Integer) query.get ("CAJAS"),
				lineBoxes = BoxCalculator.computeBoxes (units, boxSize, boxes);
			articleLines++;
			unitsSubtotal = unitsSubtotal.add (units);
			unitsTotal = unitsTotal.add (units);
			if (lineBoxes != null) {
				boxesSubtotal += lineBoxes.intValue ();
				v.setValue ("CAJAS", lineBoxes);
			}
			if (valueAtCost) {
				// Line cost is units times cost price, rounded half-up to 2 places; for example,
				// 2.5 units at 3.333 gives 8.3325, which rounds to 8.33. The rounded value is what
				// goes into both sums.
				BigDecimal cost = units.multiply (query.getBigDecimal ("PCOSTE"))
					.setScale (2, RoundingMode.HALF_UP);
				costSubtotal = costSubtotal.add (cost);
				costTotal = costTotal.add (cost);
				v.setValue ("COSTE", cost);
			}
			for (String column : (ArrayList<String>) columnKeys) v.setValue (column, query.get (column));
			v.newLine ();
			// Si se está incluyendo el campo de Observaciones, añadir a ellas el
			// texto de la línea y escribir lo que quepa por página.
			if (observations != null) {
				// This replaces the pending observations with the current row's text split into
				// lines. Whatever does not fit on this page is written first on the next page.
				observations = v.splitLines ("OBSERV", query.getString ("OBSERV"));
				addObservations (v);
			}
			query.next ();
		}
		// Final totals are written only after both the rows and the observation lines are used up.
		// Setting a sum to null marks its line as written so later calls skip it. If there are too
		// few free lines, the total waits for the next page.
		if (!query.hasNext () && (observations == null || observations.isEmpty ())) {
			if (unitsSubtotal != null && v.remainingLines () >= 3) {
				addSubtotal (v);
				unitsSubtotal = null;
			}
			if (unitsTotal != null && v.remainingLines () >= 2) {
				addGrandTotal (v);
				unitsTotal = null;
			}
		}
		return v.remainingLines () < initialHeight ? page : null;
	}
}
