/*
 * Saves the payment details of an existing ticket. execute reads thirteen positional arguments and
 * checks them against the ticket row, which is selected EXCLUSIVE. It then writes customer,
 * payment, zone, table and note to the ticket and the customer to all its lines. The type, card
 * and till checks run only when a payment field differs from the stored value. The ticket must
 * then be of type T, card data must fit the amount tendered, and CashCloseChecker must accept the
 * ticket's store and till.
 */
package app.sales;

import bd4.jdbc.Procedure;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

public class TicketPaymentSaver extends Procedure {
	private PreparedStatement ticketSelectStatement, ticketUpdateStatement, lineClientStatement;
	private CashCloseChecker journal;

	@Override
	public void execute(XArray arg) throws SQLException {
		int i = 0;
		Integer ticket = (Integer)arg.get(i++);
		XDate fecha = XDate.get(arg.get(i++));
		XTime hora = XTime.get(arg.get(i++));
		BigDecimal total = (BigDecimal)arg.get(i++);
		Integer cliente = (Integer)arg.get(i++);
		BigDecimal entregado = (BigDecimal)arg.get(i++), bono = (BigDecimal)arg.get(i++);
		Integer bantarjeta = (Integer)arg.get(i++);
		String bantitular = (String)arg.get(i++), banautoriz = (String)arg.get(i++);
		Integer zona = (Integer)arg.get(i++), mesa = (Integer)arg.get(i++);
		String observ = (String)arg.get(i++);
		assert i == arg.size();
		// Runs first, so a missing or changed ticket is rejected before anything is written.
		verifyTicketPayment(ticket, fecha, hora, total, entregado, bono, bantarjeta, bantitular, banautoriz);
		updateTicketPayment(ticket, cliente, entregado, bono, bantarjeta, bantitular, banautoriz, zona, mesa, observ);
		updateLinesClient(ticket, cliente);
	}
	// Payment changes are only allowed on tickets whose till is still open.
	private void verifyTicketPayment(Integer ticket, XDate fecha, XTime hora, BigDecimal total, BigDecimal entregado, BigDecimal bono, Integer bantarjeta, String bantitular, String banautoriz) throws SQLException {
		ResultSet cursor = selectTicketChecked(ticket, fecha, hora, total);
		try {
		// If tendered amount, voucher and all three card fields equal the stored ones, the checks
		// are skipped, so editing only customer, zone, table or note passes them.
		if (!sameValue(entregado, cursor.getObject("ENTREGADO")) || !sameValue(bono, cursor.getObject("BONO")) || !sameValue(bantarjeta, cursor.getObject("BANTARJETA")) || !sameValue(bantitular, cursor.getObject("BANTITULAR")) || !sameValue(banautoriz, cursor.getObject("BANAUTORIZ"))) {
			if (!"T".equals(cursor.getString("TIPO"))) throw new SQLException("No es un ticket.");
			if (entregado != null) {
				// Tendered below the total means the rest goes by card: with total 20.00 and 15.00
				// tendered, a card is required. Tendering at least the total forbids any card
				// field, and a null tendered amount applies neither rule.
				if (entregado.compareTo(total) < 0) {
					if (bantarjeta == null) throw new SQLException("Falta la tarjeta bancaria.");
				} else if (bantarjeta != null || bantitular != null || banautoriz != null) throw new SQLException("No debe haber datos de tarjeta bancaria.");
			}
			Integer nalmacen1 = (Integer)cursor.getObject("ALMACEN"), nalmacen2 = (Integer)cursor.getObject("CAJA");
			if (journal == null) {
				journal = new CashCloseChecker();
				journal.attach(this);
			}
			journal.check(nalmacen1, nalmacen2, fecha, hora);
		}
		} finally {
			// Closes the cursor even when a check throws.
			cursor.close();
		}
	}
	private ResultSet selectTicketChecked(Integer ticket, XDate fecha, XTime hora, BigDecimal total) throws SQLException {
		if (ticketSelectStatement == null) ticketSelectStatement = prepare("SELECT EXCLUSIVE ALMACEN,CAJA,TIPO,FECHA,HORA,TOTAL,ENTREGADO,BONO,BANTARJETA,BANTITULAR,BANAUTORIZ FROM TICKETS WHERE CODIGO=?");
		ticketSelectStatement.setObject(1, ticket);
		ResultSet cursor = ticketSelectStatement.executeQuery();
		if (!cursor.next()) throw new SQLException("No se ha encontrado el ticket.");
		// BigDecimal.equals also compares scale, so a total of 10.0 does not match a stored 10.00.
		if (!fecha.equals(cursor.getObject("FECHA")) || !hora.equals(cursor.getObject("HORA")) || !total.equals(cursor.getObject("TOTAL"))) throw new SQLException("El ticket ha cambiado.");
		return cursor;
	}
	private void updateTicketPayment(Integer ticket, Integer cliente, BigDecimal entregado, BigDecimal bono, Integer bantarjeta, String bantitular, String banautoriz, Integer zona, Integer mesa, String observ) throws SQLException {
		if (ticketUpdateStatement == null) ticketUpdateStatement = prepare("UPDATE TICKETS SET CLIENTE=?,ENTREGADO=?,BONO=?,BANTARJETA=?,BANTITULAR=?,BANAUTORIZ=?,ZONA=?,MESA=?,OBSERV=? WHERE CODIGO=?");
		int i = 1;
		ticketUpdateStatement.setObject(i++, cliente);
		ticketUpdateStatement.setObject(i++, entregado);
		ticketUpdateStatement.setObject(i++, bono);
		ticketUpdateStatement.setObject(i++, bantarjeta);
		ticketUpdateStatement.setObject(i++, bantitular);
		ticketUpdateStatement.setObject(i++, banautoriz);
		ticketUpdateStatement.setObject(i++, zona);
		ticketUpdateStatement.setObject(i++, mesa);
		ticketUpdateStatement.setObject(i++, observ);
		ticketUpdateStatement.setObject(i++, ticket);
		if (ticketUpdateStatement.executeUpdate() == 0) throw new SQLException("No se ha encontrado el ticket.");
	}
	private void updateLinesClient(Integer ticket, Integer cliente) throws SQLException {
		if (lineClientStatement == null) lineClientStatement = prepare("UPDATE TICKETSLIN SET CLIENTE=? WHERE TICKET=?");
		lineClientStatement.setObject(1, cliente);
		lineClientStatement.setObject(2, ticket);
		// Raised after the ticket row has already been updated.
		if (lineClientStatement.executeUpdate() == 0) throw new SQLException("El ticket no tiene líneas.");
	}
	@Override
	public void close() {
		closeQuietly(ticketSelectStatement);
		ticketSelectStatement = null;
		closeQuietly(ticketUpdateStatement);
		ticketUpdateStatement = null;
		closeQuietly(lineClientStatement);
		lineClientStatement = null;
		closeQuietly(journal);
		journal = null;
	}
}
