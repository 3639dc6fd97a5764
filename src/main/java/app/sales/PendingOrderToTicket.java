/*
 * Turns one pending sales order into a till ticket and reports the outcome as a single result row.
 * execute locks the next unserved order without a ticket after the given number. Under a savepoint
 * it then marks that order served, loads the customer fields into resultRow, and walks the order
 * lines. Each line is marked served, and lines without CANON are passed to a TicketLineTable that
 * builds one ticket from them. The order is then linked to the ticket and the order note is copied
 * onto it. An SQLException in the line loop or afterwards rolls back to the savepoint and stores
 * the error text on the order and in the row instead.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Types;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

public class PendingOrderToTicket extends Procedure {
	/**
	 * Each statement is prepared on first use by the method that runs it and is kept between
	 * calls; close releases them and resets each to null, so the next call prepares them again.
	 */
	private PreparedStatement orderSelectStatement, customerStatement, orderUpdateStatement, orderLinesStatement, lineUpdateStatement, orderLinkStatement, observUpdateStatement;
	/**
	 * Created and attached when the first ticket line is built, then reused for every line of
	 * every later order.
	 */
	private TicketLineTable documentWriter;
	/**
	 * Set only when execute finishes and cleared by nextRow, so each completed execute yields
	 * exactly one row.
	 */
	private boolean hasResult;
	/**
	 * One row reused for every call; loadCustomerInto clears TICKET, TOTAL and ERROR so values
	 * from the previous order do not carry over.
	 */
	private final SQLRow resultRow = createRow(ROW_TYPE);
	/**
	 * Static, so the static block fills it before any instance initializer such as resultRow
	 * passes it to createRow.
	 */
	private static final SQLRowType ROW_TYPE = new SQLRowType();
	static {
		ROW_TYPE.add("CLIENTE", Types.INTEGER);
		ROW_TYPE.add("NOMBRE", Types.CHAR);
		ROW_TYPE.add("BLOQUEADO", Types.BIT);
		ROW_TYPE.add("ALBVALOR", Types.BIT);
		ROW_TYPE.add("NCOPIASA", Types.INTEGER);
		ROW_TYPE.add("NCOPIASF", Types.INTEGER);
		ROW_TYPE.add("OBSERV", Types.CHAR);
		ROW_TYPE.add("TICKET", Types.INTEGER);
		ROW_TYPE.add("TOTAL", Types.DECIMAL);
		ROW_TYPE.add("TOBSERV", Types.CHAR);
		ROW_TYPE.add("ERROR", Types.CHAR);
	}

	@Override
	public void execute(XArray arg) throws SQLException {
		int i = 0;
		// Arguments are positional: store, till, date, time, clerk, then the order's year, series
		// and number; the assert checks that nothing extra was passed.
		Integer almacen = (Integer)arg.get(i++), caja = (Integer)arg.get(i++);
		XDate fecha = XDate.get(arg.get(i++));
		XTime hora = XTime.get(arg.get(i++));
		Integer dependiente = (Integer)arg.get(i++), pedAño = (Integer)arg.get(i++);
		String pedSerie = (String)arg.get(i++);
		Integer pedNumero = (Integer)arg.get(i++);
		assert i == arg.size();
		// The given number is only a starting point: the order processed is the first pending one
		// after it. When none is left, the exception propagates before any savepoint exists.
		pedNumero = reserveOrderNumber(pedAño, pedSerie, pedNumero);
		// Set after the order is reserved, so rolling back to it undoes only the changes made for
		// this order.
		Savepoint savepoint = setSavepoint();
		// This step and the two after it run outside the try block, so their errors reach the
		// caller instead of being stored on the order.
		updateOrderServed(pedAño, pedSerie, pedNumero, null);
		loadCustomerInto(pedAño, pedSerie, pedNumero);
		ResultSet cursor = queryOrderLines(pedAño, pedSerie, pedNumero);
		Integer ticket = null;
		// Passed into each ticket line and replaced by the TOTAL the writer returns, so it holds
		// the running ticket total; with no ticket lines it stays zero.
		BigDecimal total = Amounts.ZERO;
		try {
			while (cursor.next()) {
				// Every line is marked served with its remaining quantity, including lines skipped
				// below.
				BigDecimal unidades = lineQuantity(cursor);
				updateLineServed(pedAño, pedSerie, pedNumero, cursor, unidades);
				// Lines with a CANON value are marked served but add nothing to the ticket.
				if (cursor.getObject("CANON") == null) {
					SQLRow tuple = buildTicketRow(almacen, caja, fecha, hora, dependiente, ticket, cursor, unidades, total);
					// The first line is built with a null ticket and creates one; its number is
					// kept so later lines go onto the same ticket.
					if (ticket == null) ticket = tuple.getInteger("TICKET");
					total = tuple.getBigDecimal("TOTAL");
				}
			}
			// If every line was skipped, ticket is still null here and the link row is written
			// with a null ticket.
			linkOrderToTicket(pedAño, pedSerie, pedNumero, ticket);
			saveTicketNote(ticket);
		} catch (SQLException e) {
			// The order stays pending and keeps the error text.
			rollback(savepoint);
			// The rollback removed any ticket created above, so none is reported.
			ticket = null;
			total = null;
			String error = lib.util.Errors.describe(e);
			// Runs after the rollback, so the order is left not served with the error text in
			// OBSINT, and this write survives the rollback.
			updateOrderServed(pedAño, pedSerie, pedNumero, error);
			resultRow.set("ERROR", error);
		}
		resultRow.set("TICKET", ticket);
		resultRow.set("TOTAL", total);
		hasResult = true;
	}
	// Locks the next unserved order after the given number that has no ticket yet.
	private Integer reserveOrderNumber(Integer pedAño, String pedSerie, Integer pedNumero) throws SQLException {
		if (orderSelectStatement == null) {
			orderSelectStatement = prepare("SELECT EXCLUSIVE NUMERO FROM VENPEDIDOS,VENPEDTPV T WHERE ANYO*=T.ANYO AND SERIE*=T.SERIE AND NUMERO*=T.NUMERO AND NOT SERVIDO AND T.TICKET=NULL ORDER BY ANYO,SERIE,NUMERO INDEX ANYO=?,SERIE=?,NUMERO>?");
			orderSelectStatement.setFetchSize(1);
		}
		int i = 1;
		orderSelectStatement.setObject(i++, pedAño);
		orderSelectStatement.setObject(i++, pedSerie);
		orderSelectStatement.setObject(i++, pedNumero);
		ResultSet cursor = orderSelectStatement.executeQuery();
		// Returns the first match in year, series, number order; given 41 with pending orders 40,
		// 42 and 45, it returns 42.
		if (cursor.next()) return (Integer)cursor.getObject(1);
		else throw new SQLException("No quedan pedidos pendientes de servir.");
	}
	// A null error marks the order as served.
	private void updateOrderServed(Integer pedAño, String pedSerie, Integer pedNumero, String error) throws SQLException {
		if (orderUpdateStatement == null) orderUpdateStatement = prepare("UPDATE VENPEDIDOS SET SERVIDO=?,OBSINT=? WHERE ANYO=? AND SERIE=? AND NUMERO=?");
		int i = 1;
		// SERVIDO is true exactly when error is null, and OBSINT takes the error, so a success
		// also clears an earlier error text.
		orderUpdateStatement.setObject(i++, error == null);
		orderUpdateStatement.setObject(i++, error);
		orderUpdateStatement.setObject(i++, pedAño);
		orderUpdateStatement.setObject(i++, pedSerie);
		orderUpdateStatement.setObject(i++, pedNumero);
		if (orderUpdateStatement.executeUpdate() == 0) throw new SQLException("No se ha encontrado el pedido: " + pedAño + "." + pedSerie + "." + pedNumero);
	}
	private void loadCustomerInto(Integer pedAño, String pedSerie, Integer pedNumero) throws SQLException {
		if (customerStatement == null) customerStatement = prepare("SELECT CLIENTE,X.NOMBREF,C.BLOQUEADO,C.ALBVALOR,C.NCOPIASA,C.NCOPIASF,X.OBSERV,OBSERV FROM VENPEDIDOS,CLIENTES C,CONTACTOS X WHERE ANYO=? AND SERIE=? AND NUMERO=? AND CLIENTE=C.CODIGO AND 'C'=X.TIPO AND CLIENTE=X.CODIGO");
		int i = 1;
		customerStatement.setObject(i++, pedAño);
		customerStatement.setObject(i++, pedSerie);
		customerStatement.setObject(i++, pedNumero);
		ResultSet cursor = customerStatement.executeQuery();
		// CLIENTE is copied under its own name; TOBSERV takes the order's own OBSERV, while OBSERV
		// takes the contact's.
		cursor.next();
		resultRow.set("CLIENTE", cursor);
		resultRow.set("NOMBRE", cursor, "X.NOMBREF");
		resultRow.set("BLOQUEADO", cursor, "C.BLOQUEADO");
		resultRow.set("ALBVALOR", cursor, "C.ALBVALOR");
		resultRow.set("NCOPIASA", cursor, "C.NCOPIASA");
		resultRow.set("NCOPIASF", cursor, "C.NCOPIASF");
		resultRow.set("OBSERV", cursor, "X.OBSERV");
		resultRow.set("TOBSERV", cursor, "OBSERV");
		resultRow.setNull("TICKET");
		resultRow.setNull("TOTAL");
		resultRow.setNull("ERROR");
	}
	private ResultSet queryOrderLines(Integer pedAño, String pedSerie, Integer pedNumero) throws SQLException {
		if (orderLinesStatement == null) orderLinesStatement = prepare("SELECT LINEA,ARTICULO,NOMBRE,ARTSERIE,UNIDADES,PRECIO,DESCUENTO,TIPOIVA,CANON,UNISERVIDO,UNIANULADO,P.CLIENTE,I.PORCENT FROM VENPEDLIN,VENPEDIDOS P,IVATIPOS I WHERE ANYO=P.ANYO AND SERIE=P.SERIE AND NUMERO=P.NUMERO AND TIPOIVA*=I.CODIGO ORDER BY ANYO,SERIE,NUMERO,LINEA INDEX ANYO=?,SERIE=?,NUMERO=?");
		int i = 1;
		orderLinesStatement.setObject(i++, pedAño);
		orderLinesStatement.setObject(i++, pedSerie);
		orderLinesStatement.setObject(i++, pedNumero);
		return orderLinesStatement.executeQuery();
	}
	private BigDecimal lineQuantity(ResultSet cursor) throws SQLException {
		// Remaining quantity is ordered minus served minus cancelled, floored at zero: 10 − 4 − 3
		// gives 3, while 5 − 4 − 3 gives −2 and becomes 0.
		BigDecimal unidades = cursor.getBigDecimal("UNIDADES").subtract(cursor.getBigDecimal("UNISERVIDO")).subtract(cursor.getBigDecimal("UNIANULADO"));
		return unidades.signum() > 0? unidades: Amounts.ZERO;
	}
	private BigDecimal linePrice(ResultSet cursor) throws SQLException {
		BigDecimal precio = cursor.getBigDecimal("PRECIO");
		BigDecimal porcent = cursor.getBigDecimal("I.PORCENT");
		// I.PORCENT is null when the line has no matching VAT rate, and then the stored PRECIO is
		// used as it is.
		if (porcent != null) precio = AmountMath.applyVatRate(precio, porcent, 2);
		return precio;
	}
	private void updateLineServed(Integer pedAño, String pedSerie, Integer pedNumero, ResultSet cursor, BigDecimal unidades) throws SQLException {
		// Adding the remaining quantity to UNISERVIDO leaves lineQuantity at zero for this line on
		// any later pass.
		if (lineUpdateStatement == null) lineUpdateStatement = prepare("UPDATE VENPEDLIN SET SERVIDO=TRUE,UNISERVIDO=UNISERVIDO+? WHERE ANYO=? AND SERIE=? AND NUMERO=? AND LINEA=?");
		int i = 1;
		lineUpdateStatement.setObject(i++, unidades);
		lineUpdateStatement.setObject(i++, pedAño);
		lineUpdateStatement.setObject(i++, pedSerie);
		lineUpdateStatement.setObject(i++, pedNumero);
		lineUpdateStatement.setObject(i++, cursor.getObject("LINEA"));
		if (lineUpdateStatement.executeUpdate() == 0) throw new SQLException();
	}
	private SQLRow buildTicketRow(Integer almacen, Integer caja, XDate fecha, XTime hora, Integer dependiente, Integer ticket, ResultSet cursor, BigDecimal unidades, BigDecimal total) throws SQLException {
		String articulo = cursor.getString("ARTICULO"), nombre = cursor.getString("NOMBRE"), artserie = cursor.getString("ARTSERIE");
		// The record is positional and must keep this order: ticket, store, till, type A, date,
		// time, clerk, customer, running total, then quantity, article, name, article series,
		// price and discount, with fixed values between them.
		XArray record = new XArray();
		record.add(ticket);
		record.add(almacen);
		record.add(caja);
		record.add("A");
		record.add(fecha);
		record.add(hora);
		record.add(dependiente);
		record.add(cursor.getObject("P.CLIENTE"));
		record.add(total);
		record.add(false);
		record.add(null);
		record.add(unidades);
		record.add(articulo);
		record.add(nombre);
		record.add(artserie);
		record.add(0);
		record.add(linePrice(cursor));
		record.add(cursor.getObject("DESCUENTO"));
		record.add(false);
		XArray arg = new XArray(2);
		arg.add("INSERT");
		arg.add(record);
		if (documentWriter == null) {
			documentWriter = new TicketLineTable();
			documentWriter.attach(this);
		}
		documentWriter.execute(arg);
		// The writer's row carries the TICKET and TOTAL that execute reads back.
		return documentWriter.nextRow();
	}
	private void linkOrderToTicket(Integer pedAño, String pedSerie, Integer pedNumero, Integer ticket) throws SQLException {
		if (orderLinkStatement == null) orderLinkStatement = prepareInsert("VENPEDTPV", "ANYO", "SERIE", "NUMERO", "TICKET");
		int i = 1;
		orderLinkStatement.setObject(i++, pedAño);
		orderLinkStatement.setObject(i++, pedSerie);
		orderLinkStatement.setObject(i++, pedNumero);
		orderLinkStatement.setObject(i++, ticket);
		orderLinkStatement.executeUpdate();
	}
	private void saveTicketNote(Integer ticket) throws SQLException {
		String observ = resultRow.getString("TOBSERV");
		// An order without a note leaves the ticket's note untouched. Without a ticket there is
		// nothing to update.
		if (observ == null || ticket == null) return;
		if (observUpdateStatement == null) observUpdateStatement = prepare("UPDATE TICKETS SET OBSERV=? WHERE CODIGO=?");
		observUpdateStatement.setObject(1, observ);
		observUpdateStatement.setObject(2, ticket);
		// An AssertionError is not an SQLException, so execute's handler does not catch it and no
		// error text is stored on the order.
		if (observUpdateStatement.executeUpdate() == 0) throw new AssertionError();
	}
	@Override
	public SQLRow nextRow() {
		// Returns resultRow once after each execute, then null until the next one.
		boolean k = hasResult;
		hasResult = false;
		return k? resultRow: null;
	}
	@Override
	public void close() {
		closeQuietly(orderSelectStatement);
		orderSelectStatement = null;
		closeQuietly(customerStatement);
		customerStatement = null;
		closeQuietly(orderUpdateStatement);
		orderUpdateStatement = null;
		closeQuietly(orderLinesStatement);
		orderLinesStatement = null;
		closeQuietly(lineUpdateStatement);
		lineUpdateStatement = null;
		closeQuietly(orderLinkStatement);
		orderLinkStatement = null;
		closeQuietly(observUpdateStatement);
		observUpdateStatement = null;
		closeQuietly(documentWriter);
	}
}
