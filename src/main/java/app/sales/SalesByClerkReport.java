/*
 * Lays out the per-seller sales listing page by page, using a query built by SellerSalesReport.
 * The constructor prepares a header template; each getPage call copies it and writes rows,
 * detecting seller breaks by peeking at the next row. Subtotals reset after every seller, while
 * grand totals run over the whole query and are printed after the last row. getPage returns null
 * once it writes no line, which ends the report.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XDate;

/**
 * Sales listing by seller, with a subtotal per seller and a grand total.
 */
class SalesByClerkReport extends ReportSection2
{
	private SQLQuery query;
	private TableBuilder table;
	/**
	 * Subtotals return to zero at each seller break; grand totals only grow.
	 */
	private BigDecimal ticketSubtotal = Amounts.ZERO, ticketGrandTotal = Amounts.ZERO;
	private BigDecimal invoiceSubtotal = Amounts.ZERO, invoiceGrandTotal = Amounts.ZERO;
	private BigDecimal albaranSubtotal = Amounts.ZERO, albaranGrandTotal = Amounts.ZERO;
	final SellerSalesReport owner;

	SalesByClerkReport(SellerSalesReport owner, Rectangle rect, Connection con, DataRow params)
	{
		super(rect);
		this.owner = owner;
		buildTable(params);
		query = owner.buildQuery(con, params);
	}

	private void buildTable(DataRow params)
	{
		// The table kept in the field is the template; getPage copies it, so every page starts
		// with the same headers and line budget.
		TableBuilder tb = this.table = new TableBuilder(getArea(),FontStyle.TABLE);
		DecimalFormatter dec = new DecimalFormatter(10,2);
		tb.addColumn ("VENDEDOR", "", new IntColumnFormat(owner.context.getLevelLimit()));
			tb.addGap();
		tb.addColumn ("NOMBRE", "Vendedor");
			tb.addGap();
		tb.addColumn ("FECHA", "Fecha", new DateFormatter());
			tb.addGap();
		tb.addColumn ("TICKETTOT", "Tickets", dec);
			tb.addGap();
		tb.addColumn ("FACTURATOT", "Facturas", dec);
			tb.addGap();
		tb.addColumn ("ALBTOT", "Albaranes", dec);
		// Taken before the groups end; this list is what printHeaders receives below.
		ArrayList t = tb.getColumns();
		tb.endGroup();
		tb.addColumn ("FECHAS", FontStyle.HEADER);
		tb.endGroup();
			Rectangle r = tb.getColumnBounds("FECHA");
		// The total label column is right-aligned up to the right edge of FECHA, so labels such as
		// "Total:" sit just left of the amount columns.
		tb.addColumn("TOTAL", 0,r.x+r.width,Alignment.RIGHT);
		XDate FECHAINI = params.getDate("FECHAINI");
		XDate FECHAFIN = params.getDate("FECHAFIN");
		if (FECHAINI != null)
			tb.appendText("FECHAS","Desde  "+FECHAINI.getDMY()+"  ");
		if (FECHAFIN != null)
			tb.appendText("FECHAS","Hasta  "+FECHAFIN.getDMY());
		// Two blank lines follow the range text only when at least one date was given.
		if (FECHAINI != null || FECHAFIN != null)
			{tb.newLine();tb.newLine();}
		tb.printHeaders(t);
	}

	/**
	 * Reports a break when no row follows or when the next row's VENDEDOR differs; get2 reads the
	 * look-ahead row without moving the query.
	 */
	private boolean sellerChanged() throws SQLException
	{
		if (query.hasNext2())
			{if (query.get("VENDEDOR").equals(query.get2("VENDEDOR")))
				return false;}
		return true;
	}

	/**
	 * Lines the current row needs: 1 for the row, +1 for a subtotal, +2 for the blank line and
	 * grand total. The last row always counts as a break, so it needs 1+1+2 = 4.
	 */
	private int rowSpan(boolean seller, boolean end)
	{
		int n = 1;
		if (seller) n ++;
		if (end) n += 2;
		return n;
	}

	private void accumulate(BigDecimal tickettot, BigDecimal factuTot, BigDecimal albTot)
	{
		ticketSubtotal = ticketSubtotal.add(tickettot);
		ticketGrandTotal = ticketGrandTotal.add(tickettot);
		invoiceSubtotal = invoiceSubtotal.add(factuTot);
		invoiceGrandTotal = invoiceGrandTotal.add(factuTot);
		albaranSubtotal = albaranSubtotal.add(albTot);
		albaranGrandTotal = albaranGrandTotal.add(albTot);
	}

	private void writeSubtotal(TableBuilder tb) throws SQLException
	{
		tb.setValue("TOTAL", (Object)"Total:");
		tb.setValue("TICKETTOT", ticketSubtotal);
		tb.setValue("FACTURATOT", invoiceSubtotal);
		tb.setValue("ALBTOT", albaranSubtotal);
		tb.newLine("TICKETTOT","ALBTOT");
		// Reset here so the next seller's subtotal starts from zero.
		albaranSubtotal = invoiceSubtotal = ticketSubtotal = Amounts.ZERO;
		// The separating blank line is skipped when the page is full or no rows follow.
		if (tb.remainingLines() > 0 && query.hasNext2())
			tb.newLine();
	}

	private void writeGrandTotal(TableBuilder tb)
	{
		tb.newLine();
		tb.setValue("TOTAL", (Object)"Total General:");
		tb.setValue("TICKETTOT", ticketGrandTotal);
		tb.setValue("FACTURATOT", invoiceGrandTotal);
		tb.setValue("ALBTOT", albaranGrandTotal);
		tb.newLine("TICKETTOT","ALBTOT");
	}

	@Override
	public ReportPage getPage(int nPage) throws SQLException
	{
		ReportPage page = newPage();
		TableBuilder tb = new TableBuilder(table);
		int start = tb.remainingLines();
		page.add(tb);
		// A row that would not fit together with its totals is left for the next page: query.next
		// runs only after the row has been written.
		while (tb.remainingLines() > 1 && query.hasNext())
		{
			boolean changed = sellerChanged();
			boolean end = !query.hasNext2();
			if (tb.remainingLines() < rowSpan(changed,end)) break;
			BigDecimal tickettot = query.getBigDecimal("TICKETTOT");
			BigDecimal factuTot = query.getBigDecimal("FACTURATOT");
			BigDecimal albTot = query.getBigDecimal("ALBTOT");
			accumulate(tickettot,factuTot,albTot);
			tb.setValue("VENDEDOR", query.get("VENDEDOR"));
			tb.setValue("NOMBRE", query.get("NOMBRE"));
			tb.setValue("FECHA", query.get("FECHA"));
			tb.setValue("TICKETTOT", tickettot);
			tb.setValue("FACTURATOT", factuTot);
			tb.setValue("ALBTOT", albTot);
			tb.newLine("VENDEDOR","ALBTOT");
			if (changed)
				writeSubtotal(tb);
			if (end)
				writeGrandTotal(tb);
			query.next();
		}
		// No lines written means no rows were left, so null signals the end of the report.
		return start == tb.remainingLines() ? null:page;
	}
}
