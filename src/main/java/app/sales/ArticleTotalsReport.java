/*
 * Lays out a paged article or family profit report. The constructor builds a column template and a
 * list of selection-filter notes from the parameter row, then opens the owner's query. Each
 * getPage call copies the template and fills it with query rows until space runs out, keeping
 * running family and grand totals in fields between calls. When both article and family detail are
 * on, a record with a non-null FAMILIA opens a family block and supplies that family's totals.
 * After the last row come the grand total line and the filter notes, which may spill onto later
 * pages.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

class ArticleTotalsReport extends ReportSection2 {

	private SQLQuery query;
	/**
	 * Grand totals are summed from detail rows only. totalUnits also serves as a flag: it is set
	 * to null once the grand total line is printed, so later pages skip that line.
	 */
	private BigDecimal totalUnits = Amounts.ZERO;
	private BigDecimal totalCostCurrent = Amounts.ZERO;
	private BigDecimal totalCost = Amounts.ZERO;
	private BigDecimal totalSales = Amounts.ZERO;
	private boolean byArticle;
	private boolean byFamily;
	private boolean benefitFromSales;
	private TableBuilder table;
	private FilterList selectionFilters;

	/**
	 * Holds the code of the open family block, or null when no family total is pending. The family
	 * fields below hold that block's figures as read from its family record.
	 */
	private String currentFamily;

	private BigDecimal familyUnits;

	private BigDecimal familyCostCurrent;

	private BigDecimal familyCost;

	private BigDecimal familySales;

	private BigDecimal familyBenefit;

	private BigDecimal familyPercent;

	private String currentFamilyNote;

	final ArticleReportModule owner;

	ArticleTotalsReport(ArticleReportModule parent, Rectangle bounds, Connection connection, DataRow filters) {
		super(bounds);
		owner = parent;
		this.byArticle = filters.getBoolean("DETALLART");
		this.byFamily = filters.getBoolean("DETALLFAM");
		this.benefitFromSales = filters.getBoolean("BENEFVENT");
		addSelectionFilters(filters);
		buildTable(filters);
		query = parent.openQuery(connection, filters);
	}

	/**
	 * Notes are built only when SELECCION is set; otherwise selectionFilters stays null and
	 * flushNotes prints nothing.
	 */
	private void addSelectionFilters(DataRow filters) {
		if (!filters.getBoolean("SELECCION"))
			return;
		selectionFilters = new FilterList();
		selectionFilters.addCode("Artículo inicio", filters.getString("ARTINI"), filters.getString("ARTINI_NOM"));
		selectionFilters.addCode("Artículo fin", filters.getString("ARTFIN"), filters.getString("ARTFIN_NOM"));
		selectionFilters.addCode("Familia", filters.getString("FAMILIA"), filters.getString("FAMILIA_NOM"));
		selectionFilters.addCode("Almacén", filters.getString("ALMACEN"), filters.getString("ALMACEN_NOM"));
		selectionFilters.addCode("Representante", filters.getString("REPRESENTANTE"), filters.getString("REPRESENTANTE_NOM"));

		if (filters.getBoolean("ALBARANES") || filters.getBoolean("TICKETS") || filters.getBoolean("TRABAJOS")) {
			StringBuilder buf = new StringBuilder();
			if (filters.getBoolean("ALBARANES"))
				buf.append("albaranes, ");
			if (filters.getBoolean("TICKETS"))
				buf.append("tickets, ");
			if (filters.getBoolean("TRABAJOS"))
				buf.append("trabajos, ");
			// Each chosen kind appends a comma and a space, and the last two characters are cut
			// off, so delivery notes plus tickets give "albaranes, tickets".
			selectionFilters.addText("Ventas", buf.substring(0, buf.length() - 2));
		}
		// The situation note applies only to delivery notes or jobs, and any SITUACION other than
		// P or F stops with an AssertionError.
		if (!filters.isNull("SITUACION") && (filters.getBoolean("ALBARANES") || filters.getBoolean("TRABAJOS"))) {
			String status;
			if (filters.getString("SITUACION").equals("P"))
				status = "pendientes";
			else if (filters.getString("SITUACION").equals("F"))
				status = "facturados";
			else {
				throw new AssertionError();
			}
			selectionFilters.addText("Situación", status);
			if (filters.getString("SITUACION").equals("F")) {
				selectionFilters.addRange("Fecha de factura", filters.getString("FACFECHAINI"), filters.getString("FACFECHAFIN"));
			}
		}
		selectionFilters.addFilter(owner.articleSelection, "artículos");
		selectionFilters.addBreak();
		selectionFilters.addFilter(owner.deliverySeriesSelection, "series de albaranes");
		selectionFilters.addFilter(owner.departmentSelection, "departamentos");
		selectionFilters.addFilter(owner.invoiceSeriesSelection, "series de facturación");
		selectionFilters.close();
	}

	/**
	 * Defines the template's line groups: the detail columns, an optional family heading, a
	 * right-aligned total label and a note line. It then writes any date range into the template
	 * followed by a blank line, before adding the captured detail columns again.
	 */
	private void buildTable(DataRow para)
	{
	    this.table = new TableBuilder(getArea(), FontStyle.NORMAL);
	    DecimalFormatter beneficioFmt = new DecimalFormatter(9, 2);
	    DecimalFormatter amountFmt = new DecimalFormatter(10, 2);

	    DecimalFormatter unitsFmt = ArticleCodeField.quantityFormat(8, this.owner.settings);

	    if (this.byArticle)
	      this.table.addColumn("CODIGO", FontStyle.CODE, "Artículo", new TextFormat(15));
	    else {
	      // Without article detail the family flag must be set; with neither flag set,
	      // construction stops with an AssertionError.
	      if (!this.byFamily)
	        throw new AssertionError();
	      this.table.addColumn("CODIGO", FontStyle.CODE, "Familia", new TextFormat(10));
	    }
	    this.table.addGap();
	    this.table.addColumn("NOMBRE", "Nombre");
	    this.table.addGap(4);
	    this.table.addColumn("UNIDADES", "Unidades", unitsFmt);
	    this.table.addGap(4);
	    this.table.addColumn("COSTEACT", "Coste act.", amountFmt);
	    this.table.addGap(4);
	    this.table.addColumn("COSTE", "Coste", amountFmt);
	    this.table.addGap(2);
	    this.table.addColumn("AVISO", "", "x");
	    this.table.addGap(4);
	    this.table.addColumn("VENTA", "Venta", amountFmt);
	    this.table.addGap(4);
	    this.table.addColumn("BENEFICIO", "Beneficio", beneficioFmt);
	    this.table.addGap(4);
	    this.table.addColumn("PORCENT", "%", new DecimalFormatter(6, 2));
	    // The detail group's columns are captured before endGroup so they can be added back after
	    // the date lines at the end.
	    ArrayList column = this.table.getColumns();
	    this.table.endGroup();
	    if ((this.byArticle) && (this.byFamily)) {
	      // The family heading lines up with the name column by skipping the code column's width
	      // plus the usual gap.
	      this.table.addGap(this.table.getColumnBounds("CODIGO").width);
	      this.table.addGap();
	      this.table.addColumn("FAMILIA", FontStyle.HEADING, -1);
	      this.table.endGroup();
	    }
	    Rectangle nombre = this.table.getColumnBounds("NOMBRE");
	    // The total label is right-aligned to end where NOMBRE ends, so it sits just left of the
	    // unit figures.
	    this.table.addColumn("TOTAL", 0, nombre.x + nombre.width, Alignment.RIGHT);
	    this.table.endGroup();
	    this.table.addColumn("TEXTO", FontStyle.NOTE);
	    this.table.endGroup();
	    if ((!para.isNull("FECHAINI")) || (!para.isNull("FECHAFIN"))) {
	      if (!para.isNull("FECHAINI"))
	        this.table.appendText("TEXTO", "Desde  " + para.getDate("FECHAINI").getDMY() + "  ");
	      if (!para.isNull("FECHAFIN"))
	        this.table.setValue("TEXTO", (Object) ("Hasta  " + para.getDate("FECHAFIN").getDMY()));
	      this.table.newLine();
	      this.table.newLine();
	    }
	    this.table.addColumns(column);
	  }

	/**
	 * Prints the pending family's total line, if there is one, and clears currentFamily so the
	 * same totals are never printed twice. Callers check for two free lines first.
	 */
	private void flushFamilyTotals(TableBuilder output) {
		if (currentFamily != null) {
			output.newLine();
			output.setValue("TOTAL", (Object) ("Total familia" + "  " + currentFamily + ":"));
			output.setValue("UNIDADES", familyUnits);
			output.setValue("COSTEACT", familyCostCurrent);
			output.setValue("COSTE", familyCost);
			output.setValue("AVISO", (Object) currentFamilyNote);
			output.setValue("VENTA", familySales);
			output.setValue("BENEFICIO", familyBenefit);
			output.setValue("PORCENT", familyPercent);
			output.underline("UNIDADES", "PORCENT");
			currentFamily = null;
		}
	}

	private void flushGrandTotals(TableBuilder output) {
		if (totalUnits != null) {
			output.newLine();
			output.setValue("TOTAL", (Object) "Total:");
			output.setValue("UNIDADES", totalUnits);
			output.setValue("COSTEACT", totalCostCurrent);
			output.setValue("COSTE", totalCost);
			output.setValue("VENTA", totalSales);
			// Grand benefit is derived rather than summed: sales of 150 and a cost of 100 give 50.
			output.setValue("BENEFICIO", totalSales.subtract(totalCost));
			output.setValue("PORCENT", AmountMath.computeMarginPercent(benefitFromSales, totalCost, totalSales));
			output.underline("UNIDADES", "PORCENT");
			totalUnits = null;
		}
	}

	private void flushNotes(TableBuilder output) {
		// Prints one filter note per free line; notes that don't fit stay queued for the next
		// call.
		if (selectionFilters != null)
			while (output.remainingLines() > 0 && !selectionFilters.isEmpty()) {
				output.setValue("TEXTO", (Object) selectionFilters.nextLine());
				output.newLine();
			}
	}

	@Override
	public ReportPage getPage(int pageNo) {
		ReportPage page = newPage();
		TableBuilder output = new TableBuilder(table);
		page.add(output);
		int prevLines = output.remainingLines();
		while (query.hasNext() && output.remainingLines() >= 1) {
			// A family record needs two lines to close the previous family and four more for its
			// heading, its two newLine calls and at least one article. When space is short the
			// loop breaks before next(), so the same record is read again on the next page.
			if (byArticle && byFamily && query.get("FAMILIA") != null) {
				if (output.remainingLines() < 2)
					break;
				flushFamilyTotals(output);
				if (output.remainingLines() < 4)
					break;
				// The family record's own figures become the family totals; unlike the grand
				// totals, they are not summed from its articles.
				currentFamily = query.getString("FAMILIA");
				familyUnits = query.getBigDecimal("UNIDADES");
				familyCostCurrent = query.getBigDecimal("COSTEACT");
				familyCost = query.getBigDecimal("COSTE");
				currentFamilyNote = query.getString("AVISO");
				familySales = query.getBigDecimal("VENTA");
				familyBenefit = query.getBigDecimal("BENEFICIO");
				familyPercent = query.getBigDecimal("PORCENT");
				output.newLine();
				output.setValue("FAMILIA", (Object) ("Familia" + ":" + "  " + currentFamily + "  " + ":" + "  " + query.get("NOMBRE")));
				output.newLine();
				output.newLine();
			} else {
				BigDecimal units, costeAct, coste, venta;
				units = query.getBigDecimal("UNIDADES");
				costeAct = query.getBigDecimal("COSTEACT");
				coste = query.getBigDecimal("COSTE");
				venta = query.getBigDecimal("VENTA");
				// Only non-family records reach this branch, so family records are left out of the
				// grand totals.
				totalUnits = totalUnits.add(units);
				totalCostCurrent = totalCostCurrent.add(costeAct);
				totalCost = totalCost.add(coste);
				totalSales = totalSales.add(venta);
				if (byArticle)
					output.setValue("CODIGO", query.get("ARTICULO"));
				else
					output.setValue("CODIGO", query.get("FAMILIA"));
				output.setValue("NOMBRE", query.get("NOMBRE"));
				output.setValue("UNIDADES", units);
				output.setValue("COSTEACT", costeAct);
				output.setValue("COSTE", coste);
				output.setValue("AVISO", query.get("AVISO"));
				output.setValue("VENTA", venta);
				output.setValue("BENEFICIO", query.get("BENEFICIO"));
				output.setValue("PORCENT", query.get("PORCENT"));
				output.newLine();
			}
			query.next();
		}
		// Closes the last family once the rows have run out. On every other loop exit, either
		// fewer than two lines remain or the family was already flushed before the break.
		if (byArticle && byFamily && output.remainingLines() >= 2)
			flushFamilyTotals(output);
		// The grand total and notes need two free lines. With less room they wait for the next
		// call, which finds no rows and prints only them.
		if (!query.hasNext())
			if (output.remainingLines() >= 2) {
				flushGrandTotals(output);
				flushNotes(output);
			}
		return prevLines != output.remainingLines() ? page : null;
	}
}
