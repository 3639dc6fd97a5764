/*
 * Lays out the point-of-sale register listing page by page from the query built by
 * SalesReportDefinition.buildQuery. Each row shows one register and date, with ticket, invoice and
 * delivery-note totals, voucher, net cash and card collections, plus two flag columns. A change of
 * ALMACEN or NUMERO in the next row triggers a subtotal line, and a grand total follows the last
 * row. getPage copies a header template, fills it while lines remain, and returns null when it
 * wrote nothing.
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
 * Sales listing by register, with a subtotal per register and a grand total.
 */
class SalesByRegisterReport extends ReportSection2
{
	private SQLQuery query;
	private TableBuilder table;
	/**
	 * Each measure has a subtotal, reset at every register break, and a grand total kept over the
	 * whole listing.
	 */
	private BigDecimal
		ticketSubtotal = Amounts.ZERO, ticketGrandTotal = Amounts.ZERO,
		invoiceSubtotal = Amounts.ZERO, invoiceGrandTotal = Amounts.ZERO,
		albaranSubtotal = Amounts.ZERO, albaranGrandTotal = Amounts.ZERO,
		cashSubtotal = Amounts.ZERO, cashGrandTotal = Amounts.ZERO,
		bonoSubtotal = Amounts.ZERO, bonoGrandTotal = Amounts.ZERO,
		cardSubtotal = Amounts.ZERO, cardGrandTotal = Amounts.ZERO;
	final SalesReportDefinition owner;

	SalesByRegisterReport(SalesReportDefinition owner, Rectangle rect,
		Connection con, DataRow params)
	{
		super(rect);
		this.owner = owner;
		buildTable(params);
		query = owner.buildQuery(con,params);
	}

	private void buildTable(DataRow params)
	{
		TableBuilder tb = this.table = new TableBuilder(getArea(),FontStyle.TABLE);
		DecimalFormatter dec = new DecimalFormatter(9,2);
		tb.moveTo (-1);
		// CAJA is sized from a sample string rather than a formatter, matching the ALMACEN.NUMERO
		// text written in getPage.
		tb.addColumn ("CAJA", "Caja", "123.12");
			tb.addGap();
		tb.addColumn ("FECHA", "Fecha", new DateFormatter(false));
			tb.addGap();
		tb.addColumn ("TICKETTOT", "Tickets", dec);
			tb.addGap();
		tb.addColumn ("FACTURATOT", "Facturas", dec);
			tb.addGap();
		tb.addColumn ("ALBTOT", "Albaranes", dec);
			tb.addGap();
		tb.addColumn ("BONO", "Bono", dec);
			tb.addGap();
		tb.addColumn ("EFECTIVO", "Efectivo", dec);
			tb.addGap();
		tb.addColumn ("TARJETA", "Tarjeta", dec);
			tb.addGap();
		// The flag columns show a centred X when the query flag is true and stay blank otherwise;
		// they get no totals.
		tb.addColumn ("CAJASCPV", "Varios", "X", Alignment.CENTER);
			tb.addGap();
		tb.addColumn ("CAJASCOB", "Cobros", "X", Alignment.CENTER);
		tb.moveTo (-1);
		ArrayList t = tb.getColumns();
		tb.endGroup();
		// The date-range heading starts at the left edge of the CAJA column.
		tb.moveTo (tb.getColumnBounds("CAJA").x);
		tb.addColumn ("FECHAS", FontStyle.HEADER);
		tb.endGroup();
			Rectangle r = tb.getColumnBounds("FECHA");
		// Right-aligned up to the right edge of FECHA, so total labels end just before the amount
		// columns.
		tb.addColumn("TOTAL", 0,r.x+r.width,Alignment.RIGHT);
		XDate from = params.getDate("FECHAINI");
		XDate to = params.getDate("FECHAFIN");
		if (from != null)
			tb.appendText("FECHAS","Desde  "+from.getDMY()+"  ");
		if (to != null)
			tb.appendText("FECHAS","Hasta  "+to.getDMY());
		if (from != null || to != null)
			{tb.newLine();tb.newLine();}
		tb.printHeaders(t);
	}

	/**
	 * A register is identified by the pair ALMACEN and NUMERO, so a change in either is a break.
	 * Reaching the last row also counts as a break, so the final subtotal is written.
	 */
	private boolean registerChanged() throws SQLException
	{
		if (!query.hasNext2())
			return true;
		if (!query.get("ALMACEN").equals(query.get2("ALMACEN")) ||
			!query.get("NUMERO").equals(query.get2("NUMERO")))
		{
			return true;
		}
		return false;
	}

	/**
	 * Example: a row that ends a register, but not the listing, needs 1+1 = 2 lines. The very last
	 * row always needs 1+1+2 = 4, because registerChanged is true when no row follows.
	 */
	private int rowsRequired(boolean newRegister, boolean end)
	{
		int n = 1;
		if (newRegister) n ++;
		if (end) n += 2;
		return n;
	}

	private void accumulate(BigDecimal tickettot, BigDecimal factuTot, BigDecimal albTot,
		BigDecimal cashTot, BigDecimal bonoTot, BigDecimal cardsTot)
	{
		ticketSubtotal = ticketSubtotal.add(tickettot);
		ticketGrandTotal = ticketGrandTotal.add(tickettot);
		invoiceSubtotal = invoiceSubtotal.add(factuTot);
		invoiceGrandTotal = invoiceGrandTotal.add(factuTot);
		albaranSubtotal = albaranSubtotal.add(albTot);
		albaranGrandTotal = albaranGrandTotal.add(albTot);
		cashSubtotal = cashSubtotal.add(cashTot);
		cashGrandTotal = cashGrandTotal.add(cashTot);
		bonoSubtotal = bonoSubtotal.add(bonoTot);
		bonoGrandTotal = bonoGrandTotal.add(bonoTot);
		cardSubtotal = cardSubtotal.add(cardsTot);
		cardGrandTotal = cardGrandTotal.add(cardsTot);
	}

	private void writeSubtotal(TableBuilder tb) throws SQLException
	{
		tb.setValue("TOTAL", (Object)"Total:");
		tb.setValue("TICKETTOT", ticketSubtotal);
		tb.setValue("FACTURATOT", invoiceSubtotal);
		tb.setValue("ALBTOT", albaranSubtotal);
		tb.setValue("BONO", bonoSubtotal);
		tb.setValue("EFECTIVO", cashSubtotal);
		tb.setValue("TARJETA", cardSubtotal);
		tb.newLine("TICKETTOT","TARJETA");
		albaranSubtotal = invoiceSubtotal = ticketSubtotal = Amounts.ZERO;
		// All six subtotals are cleared so the next register starts from zero.
		cardSubtotal = bonoSubtotal = cashSubtotal = Amounts.ZERO;
		// The blank separator is written only if the page has room and another row follows.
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
		tb.setValue("BONO", bonoGrandTotal);
		tb.setValue("EFECTIVO", cashGrandTotal);
		tb.setValue("TARJETA", cardGrandTotal);
		tb.newLine("TICKETTOT","TARJETA");
	}

	@Override
	public ReportPage getPage(int pageNo) throws SQLException
	{
		ReportPage page = newPage();
		TableBuilder tb = new TableBuilder(table);
		int n = tb.remainingLines();
		page.add(tb);
		while (tb.remainingLines() > 1 && query.hasNext())
		{
			boolean changed = registerChanged();
			boolean end = !query.hasNext2();
			if (tb.remainingLines() < rowsRequired(changed,end))
				break;
			// Totals carry the S. prefix of the CAJASPVH_SELECT alias, while ALMACEN, NUMERO and
			// FECHA are read without it.
			BigDecimal tickettot = query.getBigDecimal("S.TICKETTOT");
			BigDecimal factuTot = query.getBigDecimal("S.FACTURATOT");
			BigDecimal albTot = query.getBigDecimal("S.ALBTOT");
			BigDecimal cardsTot = query.getBigDecimal("S.COBROSTARJETA");
			BigDecimal bonoTot = query.getBigDecimal("S.COBROSBONO");
			// Net cash is cash collected minus cash paid out; e.g. 150.00 collected and 20.00 paid
			// shows 130.00 and adds 130.00 to both cash totals.
			BigDecimal cashTot = query.getBigDecimal("S.COBROSEFECTIVO").subtract(query.getBigDecimal("S.PAGOSEFECTIVO"));
			accumulate(tickettot,factuTot,albTot,cashTot,bonoTot,cardsTot);
			// Shown as ALMACEN.NUMERO; e.g. store 3 and register 12 give "3.12".
			tb.setValue("CAJA", (Object)(query.get("ALMACEN") + "." + query.get("NUMERO")));
			tb.setValue("FECHA", query.get("FECHA"));
			tb.setValue("TICKETTOT", tickettot);
			tb.setValue("FACTURATOT", factuTot);
			tb.setValue("ALBTOT", albTot);
			tb.setValue("BONO", bonoTot);
			tb.setValue("EFECTIVO", cashTot);
			tb.setValue("TARJETA", cardsTot);
			tb.setValue("CAJASCPV", query.getBoolean("S.CAJASCPV") ? "X":(Object)null);
			tb.setValue("CAJASCOB", query.getBoolean("S.CAJASCOB") ? "X":(Object)null);
			tb.newLine("CAJA","CAJASCOB");
			if (changed) writeSubtotal(tb);
			if (end) writeGrandTotal(tb);
			query.next();
		}
		// An unchanged line count means nothing was printed, and null ends the report.
		return n == tb.remainingLines() ? null:page;
	}
}
