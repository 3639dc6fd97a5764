/*
 * Builds the profit report of one quote. createPrintable runs the quote's lines joined to their
 * articles and hands the open query to a Page. Page prints a title row, then one row per line with
 * its sale, cost, profit and percentage, then a total row. Page keeps the running sums and two
 * flags between getPage calls, so pages must be asked for in order; the page number passed in is
 * not used.
 */
package app.sales;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;

import bd4.jdbc.SQLQuery;

/**
 * Informe de beneficios del presupuesto (INF_BENEFICIOSPRESUPUESTO), that the quote window prints
 * for the quote shown (ANYO, SERIE, NUMERO, with its FECHA, CLIENTE and NOMBRE): each line's sale,
 * its cost at the article's cost (COSTEBRUTO plus COSTEFIJO, as the delivery-note lines take it) and
 * the profit, with the quote's totals.
 */
public class QuoteProfitReport extends ReportJob {

    public QuoteProfitReport(AppContext2 context) {
	super(context, "Beneficios del presupuesto");
    }

    @Override
    public ReportSection2 createPrintable(Rectangle area, Connection connection, DataRow params) {
	// The *= join keeps quote lines whose article has no match, with their A. columns null, which
	// is why the name and the costs fall back below.
	SQLQuery lines = new SQLQuery(connection, "SELECT LINEA,ARTICULO,NOMBRE,A.NOMBRE,UNIDADES,PRECIO,DESCUENTO,"
		+ "A.COSTEBRUTO,A.COSTEFIJO FROM PRESUPLIN,ARTICULOS A WHERE ANYO=? AND SERIE=? AND NUMERO=? AND ARTICULO*=A.CODIGO");
	lines.set(1, params.getValue("ANYO"));
	lines.set(2, params.getValue("SERIE"));
	lines.set(3, params.getValue("NUMERO"));
	lines.run();
	Object date = params.getValue("FECHA"), name = params.getValue("NOMBRE");
	// The title reads Presupuesto ANYO/SERIE-NUMERO. " de " and the date are added only when FECHA
	// is not null, and " - " and the name only when NOMBRE is not null.
	return new Page(area, lines, "Presupuesto " + params.getValue("ANYO") + "/" + params.getValue("SERIE") + "-"
		+ params.getValue("NUMERO") + (date == null ? "" : " de " + date) + (name == null ? "" : " - " + name));
    }

    /** The lines of the quote, then the totals. */
    static class Page extends ReportSection2 {
	private final SQLQuery lines;
	private final TableBuilder table;
	/**
	 * Running sums over every line printed so far, which the total row prints.
	 */
	private BigDecimal sale = Amounts.ZERO, cost = Amounts.ZERO;
	private final String quote;
	/**
	 * started makes the title row print only on the first page. totalled is set once the total row
	 * is placed, and makes the next call return null to end the report.
	 */
	private boolean started, totalled;

	Page(Rectangle area, SQLQuery lines, String quote) {
	    super(area);
	    this.lines = lines;
	    this.quote = quote;
	    table = new TableBuilder(getArea(), FontStyle.COMPACT);
	    // The quote's line first: the columns of the last design line are the ones with headers.
	    table.addColumn("TEXTO", FontStyle.COMPACT);
	    table.endGroup();
	    table.addColumn("ARTICULO", "Artículo", 15);
	    table.addGap();
	    table.addColumn("NOMBRE", "Descripción", -1);
	    for (String[] column : new String[][] { { "UNIDADES", "Unidades" }, { "VENTA", "Venta" }, { "COSTE", "Coste" },
		    { "BENEFICIO", "Beneficio" }, { "PORCENT", "% s/venta" } }) {
		table.addGap();
		table.addColumn(column[0], column[1], new DecimalFormatter(12, 2));
	    }
	}

	@Override
	public ReportPage getPage(int page) {
	    if (totalled) return null;
	    ReportPage p = newPage();
	    TableBuilder rows = new TableBuilder(table);
	    p.add(rows);
	    if (!started) {
		rows.setValue("TEXTO", quote);
		rows.newLine();
		started = true;
	    }
	    // Each pass reads the current row and then advances. Rows stop when the page has no line
	    // left, and the rest go to the next page.
	    while (lines.hasNext() && rows.remainingLines() >= 1) {
		BigDecimal units = lines.getBigDecimal("UNIDADES");
		// A line without units counts as zero sale and zero cost. A null discount is taken as
		// zero.
		BigDecimal amount = units == null ? Amounts.ZERO
			: AmountMath.applyDiscount(units, lines.getBigDecimal("PRECIO"),
			lines.getBigDecimal("DESCUENTO") == null ? Amounts.ZERO : lines.getBigDecimal("DESCUENTO"));
		BigDecimal unitCost = lines.getBigDecimal("A.COSTEBRUTO") == null ? Amounts.ZERO : lines.getBigDecimal("A.COSTEBRUTO");
		// Unit cost is COSTEBRUTO plus COSTEFIJO, with either taken as zero when null. For
		// example, 10 and null give 10, and 3 units then cost roundedProduct(3, 10).
		if (lines.getBigDecimal("A.COSTEFIJO") != null) unitCost = unitCost.add(lines.getBigDecimal("A.COSTEFIJO"));
		BigDecimal lineCost = units == null ? Amounts.ZERO : AmountMath.roundedProduct(units, unitCost);
		rows.setValue("ARTICULO", lines.get("ARTICULO"));
		rows.setValue("NOMBRE", lines.get("NOMBRE") != null ? lines.get("NOMBRE") : lines.get("A.NOMBRE"));
		setAmounts(rows, units, amount, lineCost);
		rows.newLine();
		sale = sale.add(amount);
		cost = cost.add(lineCost);
		lines.next();
	    }
	    // If the last line filled the page, the total row waits for the next call, which then
	    // prints only that row.
	    if (!lines.hasNext() && rows.remainingLines() >= 1) {
		rows.setValue("NOMBRE", "Total");
		setAmounts(rows, null, sale, cost);
		rows.newLine();
		totalled = true;
	    }
	    return p;
	}

	private static void setAmounts(TableBuilder rows, BigDecimal units, BigDecimal sale, BigDecimal cost) {
	    // For example, sale 200 and cost 150 give profit 50, and 50*100/200 = 25.00 percent,
	    // rounded half-up to two decimals. A zero sale leaves the percentage null rather than
	    // dividing by zero.
	    BigDecimal profit = sale.subtract(cost);
	    rows.setValue("UNIDADES", units);
	    rows.setValue("VENTA", sale);
	    rows.setValue("COSTE", cost);
	    rows.setValue("BENEFICIO", profit);
	    rows.setValue("PORCENT", sale.signum() == 0 ? null
		    : profit.multiply(Amounts.HUNDRED).divide(sale, 2, java.math.RoundingMode.HALF_UP));
	}
    }
}
