/*
 * Turns a table's open order (COMANDAS with its COMANLIN lines, keyed by warehouse, zone and
 * table) into either a till ticket or a delivery note, chosen by the first message value. On both
 * paths the order is first updated, which proves it exists, then its lines are copied through a
 * helper procedure, and then the order is deleted. The new document's key is left in ticketRow for
 * one nextRow call. The ticket path builds lines through TicketLineTable and settles through
 * TicketSettlement; the delivery-note path creates the header through TicketSettlement and inserts
 * lines through QuoteLine. Statements and helpers are created on first use and kept across calls.
 */
package app.sales;

import bd4.jdbc.Procedure;

import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

public class OrderToTicket
	extends Procedure
{
	/**
	 * Prepared statements are created on first use and reused by later execute calls; close nulls
	 * them so the next call prepares them again.
	 */
	private java.sql.PreparedStatement cashRegisterQuery;
	private java.sql.PreparedStatement orderUpdate;
	private java.sql.PreparedStatement orderDelete;
	private java.sql.PreparedStatement orderLinesQuery;
	private TicketLineTable ticketLines;
	private TicketSettlement ticketPrinter;
	private QuoteLine lineInserter;
	/**
	 * Series from the last ticket message, kept in a field because printTicket reads it here
	 * rather than taking it as a parameter.
	 */
	private String ticketSeries;

	/**
	 * Set by finalizeOrder from the first inserted line; it stays null when the order has no
	 * lines, which finalizeOrder reports as an empty order.
	 */
	private Integer ticketNumber;
	/**
	 * Running total as returned by the most recent line insert; it is not summed in this class.
	 */
	private java.math.BigDecimal ticketTotal;

	/**
	 * True only between a successful execute and the next nextRow call.
	 */
	private boolean resultReady;
	/**
	 * One reusable result row: the ticket path fills TICKET and the delivery-note path fills ANYO
	 * and NUMERO.
	 */
	private final bd4.jdbc.SQLRow ticketRow = createRow(ticketRowType);

	private static final bd4.jdbc.SQLRowType ticketRowType = new bd4.jdbc.SQLRowType();
	static
	{
		ticketRowType.add("TICKET", java.sql.Types.INTEGER);
		ticketRowType.add("ANYO", java.sql.Types.INTEGER);
		ticketRowType.add("NUMERO", java.sql.Types.INTEGER);
	}

	public OrderToTicket()
	{
	}

	/**
	 * The first value is a tag, T for the ticket path and A for the delivery-note path; the
	 * remaining values are read by position, so their order must match the caller's.
	 */
	@Override
	public void execute(XArray m)
		throws java.sql.SQLException
	{
		Iterator it = m.iterator();
		switch ((String)it.next())
		{
		case "T":
			postTicket(it);
			break;
		case "A":
			postInvoice(it);
			break;
		default:
			throw new AssertionError();
		}
	}

	private void postTicket(Iterator it)
		throws java.sql.SQLException
	{
		// Sixteen values follow the tag, in this order; the assert only checks that none are left
		// over, and only when assertions are enabled.
		Integer warehouse = (Integer)it.next();
		Integer cashRegister = (Integer)it.next();
		XDate issueDate = XDate.get(it.next());
		XTime issueTime = XTime.get(it.next());
		Integer zone = (Integer)it.next();
		Integer table = (Integer)it.next();
		Integer vatAccountingYear = (Integer)it.next();
		Integer client = (Integer)it.next();
		java.math.BigDecimal orderTotal = (java.math.BigDecimal)it.next();
		java.math.BigDecimal deposit = (java.math.BigDecimal)it.next();
		java.math.BigDecimal costOfSales = (java.math.BigDecimal)it.next();
		java.math.BigDecimal cash = (java.math.BigDecimal)it.next();
		Integer cardIssuer = (Integer)it.next();
		String comment = (String)it.next();
		String cardNumber = (String)it.next();
		ticketSeries = (String)it.next();
		assert !it.hasNext();

		// Cleared first so that if any step below throws, nextRow returns null.
		resultReady = false;
		// A null client falls back to the client set on the cash register, e.g. warehouse 1 with
		// register 3 uses the CAJASPV row for 1 and 3.
		if (client == null)
			client = findCashRegisterClient(warehouse, cashRegister);
		prepareHelpers();
		// Order matters: the update confirms the order exists before any line is copied, and the
		// delete runs only after finalizeOrder has read COMANLIN by the same key.
		updateOrder(warehouse, zone, table);
		finalizeOrder(warehouse, cashRegister, issueDate, issueTime, zone, table, vatAccountingYear, client, orderTotal);
		deleteOrder(warehouse, zone, table);
		printTicket(warehouse, cashRegister, issueDate, issueTime, zone, table, vatAccountingYear, client, deposit, costOfSales, cash, cardIssuer, comment, cardNumber);

		// Only the ticket number is reported; ANYO and NUMERO are not set on this path.
		ticketRow.set("TICKET", ticketNumber);
		resultReady = true;
	}

	private Integer findCashRegisterClient(Integer warehouse, Integer cashRegister)
		throws java.sql.SQLException
	{
		// Throws when the warehouse and register pair has no CAJASPV row, so a ticket never
		// proceeds without a client.
		if (cashRegisterQuery == null)
			cashRegisterQuery = prepare("SELECT CLIENTE FROM CAJASPV WHERE ALMACEN=? AND NUMERO=?");
		cashRegisterQuery.setObject(1, warehouse);
		cashRegisterQuery.setObject(2, cashRegister);
		java.sql.ResultSet rs = cashRegisterQuery.executeQuery();
		if (rs.next())
			return (Integer)rs.getObject("CLIENTE");
		throw new java.sql.SQLException("No existe la caja: " + warehouse + "." + cashRegister);
	}

	private void updateOrder(Integer warehouse, Integer zone, Integer table)
		throws java.sql.SQLException
	{
		if (orderUpdate == null)
			orderUpdate = prepare("UPDATE COMANDAS WHERE ALMACEN=? AND ZONA=? AND MESA=?");
		int p = 1;
		orderUpdate.setObject(p++, warehouse);
		orderUpdate.setObject(p++, zone);
		orderUpdate.setObject(p++, table);
		// Zero rows affected means no order exists for this warehouse, zone and table, and the
		// call stops before anything is created.
		if (orderUpdate.executeUpdate() == 0)
			throw new java.sql.SQLException("No se ha encontrado la comanda.");
	}

	private void deleteOrder(Integer warehouse, Integer zone, Integer table)
		throws java.sql.SQLException
	{
		if (orderDelete == null)
			orderDelete = prepare("DELETE FROM COMANDAS WHERE ALMACEN=? AND ZONA=? AND MESA=?");
		int p = 1;
		orderDelete.setObject(p++, warehouse);
		orderDelete.setObject(p++, zone);
		orderDelete.setObject(p++, table);
		// Zero deleted rows is reported as an error, which ends the call after the lines have
		// already been written.
		if (orderDelete.executeUpdate() == 0)
			throw new java.sql.SQLException();
	}

	private void prepareHelpers()
		throws java.sql.SQLException
	{
		if (ticketLines == null)
		{
			ticketLines = new TicketLineTable();
			ticketLines.attach(this);
		}
		// These two calls run on every execution, not only when the helper is first created.
		ticketLines.flushAccounting();
		ticketLines.setCanonsEnabled(false);
		if (ticketPrinter == null)
		{
			ticketPrinter = new TicketSettlement();
			ticketPrinter.attach(this);
		}
	}

	/**
	 * Both paths share this statement; re-running it closes its previous result set under JDBC
	 * rules, so a caller must finish one scan before the next call.
	 */
	private java.sql.ResultSet queryOrderLines(Integer warehouse, Integer zone, Integer table)
		throws java.sql.SQLException
	{
		if (orderLinesQuery == null)
			orderLinesQuery = prepare("SELECT ARTICULO,NOMBRE,CANON,UNIDADES,PRECIO,DESCUENTO,A.COMISION,A.COMISIONJ FROM COMANLIN,ARTICULOS A WHERE ARTICULO=A.CODIGO ORDER BY ALMACEN,ZONA,MESA INDEX ALMACEN=?,ZONA=?,MESA=?");
		int p = 1;
		orderLinesQuery.setObject(p++, warehouse);
		orderLinesQuery.setObject(p++, zone);
		orderLinesQuery.setObject(p++, table);
		return orderLinesQuery.executeQuery();
	}

	private void finalizeOrder(Integer warehouse, Integer cashRegister, XDate issueDate, XTime issueTime, Integer zone, Integer table, Integer vatAccountingYear, Integer client, java.math.BigDecimal orderTotal)
		throws java.sql.SQLException
	{
		// Reset so that the first addTicketLine call sends a null ticket number and later calls
		// reuse the number it gets back.
		ticketNumber = null;
		ticketTotal = Amounts.ZERO;
		java.sql.ResultSet rs = queryOrderLines(warehouse, zone, table);
		while (rs.next())
		{
			addTicketLine(warehouse, cashRegister, issueDate, issueTime, vatAccountingYear, client, rs);
		}
		if (ticketNumber == null)
			throw new java.sql.SQLException("No se puede finalizar la comanda porque está vacía.");
		// Compared with compareTo, so 24.50 and 24.5 match, while a caller total of 24.50 against
		// 22.00 built from the current lines aborts as a change by another user.
		if (orderTotal.compareTo(ticketTotal) != 0)
			throw new java.sql.SQLException("La comanda ha sido modificada por otro usuario.");
	}

	private void addTicketLine(Integer warehouse, Integer cashRegister, XDate issueDate, XTime issueTime, Integer vatAccountingYear, Integer client, java.sql.ResultSet comanLin)
		throws java.sql.SQLException
	{
		// Positional buffer for the helper's INSERT message; the order and count of its values
		// must match what TicketLineTable reads, and the ticket number and total come from the
		// previous line's result.
		XArray buf = new XArray();
		buf.add(ticketNumber);
		buf.add(warehouse);
		buf.add(cashRegister);
		buf.add("T");
		buf.add(issueDate);
		buf.add(issueTime);
		buf.add(vatAccountingYear);
		buf.add(client);
		buf.add(ticketTotal);
		buf.add(false);
		buf.add(null);
		buf.add(comanLin.getBigDecimal("UNIDADES"));
		buf.add(comanLin.getString("ARTICULO"));
		buf.add(comanLin.getString("NOMBRE"));
		buf.add(null);
		buf.add(0);
		buf.add(comanLin.getBigDecimal("PRECIO"));
		buf.add(comanLin.getBigDecimal("DESCUENTO"));
		buf.add(false);
		buf.add(comanLin.getString("CANON"));

		XArray n = new XArray();
		n.add("INSERT");
		n.add(buf);
		ticketLines.execute(n);
		// The helper's result row carries the ticket number it used and the ticket total after
		// this line.
		bd4.jdbc.SQLRow row = ticketLines.nextRow();
		Integer lastTicketNumber = row.getInteger("TICKET");
		ticketTotal = row.getBigDecimal("TOTAL");
		// The first line adopts the number the helper assigned; each later line must report the
		// same ticket, checked only when assertions are on.
		if (ticketNumber == null)
			ticketNumber = lastTicketNumber;
		else
		{
			assert ticketNumber.equals(lastTicketNumber);
		}
	}

	private void printTicket(Integer warehouse, Integer cashRegister, XDate issueDate, XTime issueTime, Integer zone, Integer table, Integer vatAccountingYear, Integer client, java.math.BigDecimal deposit, java.math.BigDecimal costOfSales, java.math.BigDecimal cash, Integer cardIssuer, String comment, String cardNumber)
		throws java.sql.SQLException
	{
		// Runs after deleteOrder with the number and total gathered by finalizeOrder, so
		// settlement sees the finished ticket.
		ticketPrinter.settle(warehouse, cashRegister, issueDate, issueTime, ticketSeries, zone, table, vatAccountingYear, ticketNumber, client, ticketTotal, deposit, costOfSales, cash, cardIssuer, comment, cardNumber);
	}

	/**
	 * Positional message with 9 values after the tag. The delivery note number comes from
	 * insertDeliveryNote, and lines are numbered from 1.
	 */
	private void postInvoice(Iterator it)
		throws java.sql.SQLException
	{
		Integer warehouse = (Integer)it.next();
		Integer cashRegister = (Integer)it.next();
		XDate invoiceDate = XDate.get(it.next());
		Integer zone = (Integer)it.next();
		Integer table = (Integer)it.next();
		Integer vatAccountingYear = (Integer)it.next();
		String deliveryNoteSeries = (String)it.next();
		Integer client = (Integer)it.next();
		boolean checkClientOnArticle = (Boolean)it.next();
		assert !it.hasNext();

		resultReady = false;
		prepareHelpers();
		updateOrder(warehouse, zone, table);
		Integer salesAccountingYear = ticketLines.computeYear(invoiceDate);

		ticketPrinter.selectRegister(warehouse, cashRegister, invoiceDate);
		java.sql.ResultSet cliente = ticketPrinter.queryClient(client, deliveryNoteSeries);
		Integer deliveryNoteNumber = ticketPrinter.insertDeliveryNote(salesAccountingYear, deliveryNoteSeries, client, invoiceDate, cliente);
		ticketPrinter.insertRegisterDeliveryNote(warehouse, cashRegister, invoiceDate, vatAccountingYear, salesAccountingYear, deliveryNoteSeries, deliveryNoteNumber);
		addInvoiceLines(warehouse, zone, table, salesAccountingYear, deliveryNoteSeries, deliveryNoteNumber, invoiceDate, checkClientOnArticle, client, cliente);
		deleteOrder(warehouse, zone, table);

		ticketRow.set("ANYO", salesAccountingYear);
		ticketRow.set("NUMERO", deliveryNoteNumber);
		resultReady = true;
	}

	private void addInvoiceLines(Integer warehouse, Integer zone, Integer table, Integer salesAccountingYear, String deliveryNoteSeries, Integer deliveryNoteNumber, XDate invoiceDate, boolean checkClientOnArticle, Integer client, java.sql.ResultSet cliente)
		throws java.sql.SQLException
	{
		// Line numbers count rows in query order, starting at 1.
		int lineNumber = 1;
		java.sql.ResultSet rs = queryOrderLines(warehouse, zone, table);
		// The client's IVA flag is read once from the row queryClient returned and then applied to
		// every line.
		boolean clientePagaIva = cliente.getBoolean("IVA");
		while (rs.next())
		{
			addInvoiceLine(warehouse, salesAccountingYear, deliveryNoteSeries, deliveryNoteNumber, invoiceDate, lineNumber++, rs, checkClientOnArticle, client, clientePagaIva);
		}
	}

	private void addInvoiceLine(Integer warehouse, Integer salesAccountingYear, String deliveryNoteSeries, Integer deliveryNoteNumber, XDate invoiceDate, int lineNumber, java.sql.ResultSet orderLine, boolean checkClientOnArticle, Integer client, boolean clientePagaIva)
		throws java.sql.SQLException
	{
		String articleCode = orderLine.getString("ARTICULO");
		// The VAT code starts as the default type when the client pays VAT and null otherwise; a
		// line with an article replaces it with the article's TIPOIVA.
		Integer vatCode = clientePagaIva ? ticketLines.getDefaultIvaType() : null;
		java.math.BigDecimal discount = orderLine.getBigDecimal("DESCUENTO");
		java.math.BigDecimal amount = null;
		java.math.BigDecimal costoCompra = Amounts.ZERO;
		bd4.jdbc.SQLRow article = null;

		if (articleCode != null)
		{
			article = ticketPrinter.findArticle(articleCode, client);
			vatCode = (Integer)article.get("TIPOIVA");
			// Purchase cost is gross plus fixed cost, e.g. 3.20 + 0.50 = 3.70; lines without an
			// article keep zero.
			costoCompra = article.getBigDecimal("COSTEBRUTO").add(article.getBigDecimal("COSTEFIJO"));
			// With checkClientOnArticle, the price and discount come from the article lookup for
			// this client instead of from the order line.
			if (checkClientOnArticle)
			{
				discount = article.getBigDecimal("DESCUENTO");
				amount = article.getBigDecimal("PRECIO");
			}
		}
		// Otherwise the order-line price is used; when a VAT code applies it goes through
		// deriveCostFromMargin with that code's rate and a scale of 2, or the article's ESCALAV
		// when there is an article.
		if (articleCode == null || !checkClientOnArticle)
		{
			amount = orderLine.getBigDecimal("PRECIO");
			if (vatCode != null)
				amount = AmountMath.deriveCostFromMargin(amount, ticketPrinter.vatRate(vatCode.intValue()), article == null ? 2 : article.getInt("ESCALAV"));
		}

		if (lineInserter == null)
		{
			lineInserter = new QuoteLine();
			lineInserter.attach(this);
		}
		// These settings are applied before every line, not only when the inserter is created.
		lineInserter.defineTable();
		lineInserter.setRiskEnabled(false);
		bd4.jdbc.SQLRow line = lineInserter.getBufferRow();
		line.set("ANYO", salesAccountingYear);
		line.set("SERIE", deliveryNoteSeries);
		line.set("NUMERO", deliveryNoteNumber);
		line.set("CLIENTE", client);
		line.set("FECHA", invoiceDate);
		line.set("LINEA", lineNumber);
		line.set("ARTICULO", articleCode);
		// Passing orderLine copies the same-named column from the order-line result; the
		// commission columns name their source because the query selects them as A.COMISION and
		// A.COMISIONJ.
		line.set("NOMBRE", orderLine);
		line.set("ALMACEN", warehouse);
		line.set("UNIDADES", orderLine);
		line.set("CAJAS", 0);
		line.set("PRECIO", amount);
		line.set("DESCUENTO", discount);
		// The single discount fills both DESCUENTO and DTO1, with DTO2 and DTO3 set to zero.
		line.set("DTO1", discount);
		line.set("DTO2", Amounts.ZERO);
		line.set("DTO3", Amounts.ZERO);
		line.set("PCOSTE", costoCompra);
		line.set("TIPOIVA", vatCode);
		line.set("TIPOLIN", "N");
		line.set("CANON", orderLine);
		line.set("COMISION", orderLine, "A.COMISION");
		line.set("COMISIONJ", orderLine, "A.COMISIONJ");

		lineInserter.insert();
	}

	@Override
	public bd4.jdbc.SQLRow nextRow()
	{
		// Hands the result row out once per successful execute; a second call, or a call after a
		// failed execute, returns null.
		boolean v = resultReady;
		resultReady = false;
		return v ? ticketRow : null;
	}

	@Override
	public void close()
	{
		// Statements are nulled after closing so the lazy checks prepare them again if the
		// procedure is reused.
		closeQuietly(cashRegisterQuery);
		cashRegisterQuery = null;
		closeQuietly(orderUpdate);
		orderUpdate = null;
		closeQuietly(orderDelete);
		orderDelete = null;
		closeQuietly(orderLinesQuery);
		orderLinesQuery = null;
		closeQuietly(ticketLines);
		closeQuietly(ticketPrinter);
		closeQuietly(lineInserter);
	}
}
