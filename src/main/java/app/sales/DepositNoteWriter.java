/*
 * Records a payment on account against an open note. First it checks the note still matches what
 * the caller saw, then it splits the payment across the note's tax types. It calls the
 * TicketLineTable insert once per non-zero share, reusing the ticket code returned by the first
 * call. Afterwards it adds the payment to the note, links the deposit ticket to the note and
 * passes the ticket and payment data to TicketSettlement. execute drives these helpers in that
 * fixed order and exposes the new ticket code once through nextRow. Statements and both helper
 * procedures are created on first use and reused across calls.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

public class DepositNoteWriter extends Procedure {
	private PreparedStatement ticketStmt;
	private PreparedStatement updatePaidStmt;
	private PreparedStatement linesStmt;
	private PreparedStatement linkNoteStmt;
	private TicketLineTable ticketWriter;
	private TicketSettlement lineWriter;
	private boolean done;
	private final SQLRow row = createRow(rowType);
	private static final SQLRowType rowType = new SQLRowType();

	static {
		rowType.add("TICKET", 4);
	}

	@Override
	public void execute(final XArray request) throws SQLException {
		// Seventeen request values are read by position in exactly this order. A value of the
		// wrong type fails its cast, and the assert checks that nothing is left over.
		Iterator iter = request.iterator();
		final Integer year = (Integer)iter.next();
		final Integer warehouse = (Integer)iter.next();
		final XDate date = XDate.get(iter.next());
		final XTime time = XTime.get(iter.next());
		final Integer register = (Integer)iter.next();
		final Integer number = (Integer)iter.next();
		final Integer note = (Integer)iter.next();
		final Integer notWarehouse = (Integer)iter.next();
		final Integer notRegister = (Integer)iter.next();
		final Integer notNumber = (Integer)iter.next();
		final BigDecimal total = (BigDecimal)iter.next();
		BigDecimal paid = (BigDecimal)iter.next();
		final Integer returnTicket = (Integer)iter.next();
		final String workDivision = (String)iter.next();
		final String salesmanCode = (String)iter.next();
		final boolean sendBill = (Boolean)iter.next();
		final String defaultObservations = (String)iter.next();

		assert !iter.hasNext();

		// Both helper procedures are attached to this procedure before any statement runs, and are
		// kept for later calls.
		ensureWriters();
		BigDecimal change = null;

		// Recuperar la nota y verificar que tiene los datos esperados.
		checkNote(note, notWarehouse, notRegister, notNumber, total);

		// Comprobar que es un pago válido.
		// Aquí opera el truco de reconocer pagos mayores que la deuda sin
		// indicar datos de devolución.
		final int pSigno = paid.signum();
		final int tSigno = total.signum();
		final int comp = paid.compareTo(total);
		// A payment beyond the pending total in the same direction (above a positive total or
		// below a negative one) is taken as cash handed over. change keeps the full amount given
		// and paid is cut to the total, so total 40.00 with paid 50.00 gives change 50.00 and paid
		// 40.00. This is refused when a return ticket is supplied.
		if (pSigno > 0 && tSigno > 0 && comp > 0
				|| pSigno < 0 && tSigno < 0 && comp < 0) {
			if (returnTicket != null)
				throw new SQLException(
						"El importe entregado debe ser menor o igual que el pendiente.");

			change = paid;
			paid = total;
		}

		// Stays null until the first non-zero share is inserted. Every later share is sent with
		// the returned code so it goes to the same ticket. Slot 0 is inserted with a null line
		// number and any other slot i with line i.
		Integer newTicket = null;
		BigDecimal accumulated = Amounts.ZERO;

		// Crear ticket con el importe a cuenta.
		final BigDecimal[] amounts = splitByTaxRate(note, total, paid);

		for (int i = 0; i < amounts.length; i++) {
			Integer line = i == 0? null: Integer.valueOf(i);

			if (amounts[i].signum() != 0) {
				// accumulated is the amount already posted before this share and is passed as the
				// running paid figure.
				newTicket = insertDeposit(newTicket, year, warehouse, date,
						time, register, number, amounts[i], line, accumulated,
						notWarehouse, notRegister, notNumber);
				accumulated = accumulated.add(amounts[i]);
			}
		}

		// Holds only when splitByTaxRate returns shares that together cover the whole payment.
		assert paid.equals(accumulated);

		// The note is updated only after every share is inserted, and the settlement is written
		// last, once the deposit is linked to the note.
		updatePaid(note, total, paid);
		linkNote(newTicket, note);
		writeTicketRecord(newTicket, year, warehouse, date, time, register,
				number, paid, change, returnTicket, workDivision, salesmanCode,
				sendBill, defaultObservations);
		// The TICKET column carries the code of the new deposit ticket.
		this.row.set("TICKET", newTicket);
		done = true;
	}

	private void ensureWriters() {
		if (ticketWriter == null) {
			ticketWriter = new TicketLineTable();
			ticketWriter.attach(this);
		}

		if (lineWriter == null) {
			lineWriter = new TicketSettlement();
			lineWriter.attach(this);
		}
	}

	private void checkNote(final Integer note, final Integer warehouse,
			final Integer register, final Integer number,
			final BigDecimal total) throws SQLException {
		if (ticketStmt == null)
			ticketStmt = prepare(
					"SELECT EXCLUSIVE ALMACEN,CAJA,TIPO,NUMERO,TOTAL,ENTREGADO,PENDIENTE "
							+ "FROM TICKETS " + "WHERE CODIGO=?");
		ticketStmt.setObject(1, note);

		final ResultSet rsTicket = ticketStmt.executeQuery();
		rsTicket.next();

		final BigDecimal tTotal = rsTicket.getBigDecimal("TOTAL");
		final BigDecimal tPaid = rsTicket.getBigDecimal("ENTREGADO");

		// Each identifying field is compared with what the caller passed. Any difference aborts
		// with the same message, as do a type other than N, a pending amount that differs, or a
		// note no longer marked pending.
		if (!sameValue(warehouse, rsTicket.getObject("ALMACEN")))
			throw new SQLException(
					"La nota ha sido modificada por otro usuario.");

		if (!sameValue(register, rsTicket.getObject("CAJA")))
			throw new SQLException(
					"La nota ha sido modificada por otro usuario.");

		if (!sameValue((Object)"N", rsTicket.getObject("TIPO")))
			throw new SQLException(
					"La nota ha sido modificada por otro usuario.");

		if (!sameValue(number, rsTicket.getObject("NUMERO")))
			throw new SQLException(
					"La nota ha sido modificada por otro usuario.");

		// total must equal what is still owed, TOTAL minus ENTREGADO. For TOTAL 100.00 and
		// ENTREGADO 40.00 the caller must pass 60.00.
		if (!sameValue(total, tTotal.subtract(tPaid)))
			throw new SQLException(
					"La nota ha sido modificada por otro usuario.");

		if (!rsTicket.getBoolean("PENDIENTE"))
			throw new SQLException(
					"La nota ha sido modificada por otro usuario.");
	}

	private Integer insertDeposit(final Integer deposit,
			final Integer code, final Integer warehouse,
			final XDate date, final XTime time,
			final Integer register, final Integer number,
			final BigDecimal depositTotal, final Integer line,
			final BigDecimal paid, final Integer notWarehouse,
			final Integer notRegister, final Integer notNumber)
			throws SQLException {
		// Values are added in a fixed order, so inserting or reordering one shifts the position of
		// every value after it. The first share is sent with a null deposit and later shares with
		// the returned code.
		final XArray mod = new XArray();

		mod.clear();
		mod.add(deposit);
		mod.add(code);
		mod.add(warehouse);
		mod.add("A");
		mod.add(date);
		mod.add(time);
		mod.add(register);
		mod.add(number);
		mod.add(paid);
		mod.add(Boolean.valueOf(false));
		mod.add(null);
		mod.add(Amounts.ONE);
		mod.add(null);
		// For warehouse 1, register 2 and number 35 the text reads "Entrega a cuenta de la nota
		// 1.2.35".
		mod.add("Entrega a cuenta de la nota " + notWarehouse + "." + notRegister
				+ "." + notNumber);

		mod.add(null);
		mod.add(0);
		mod.add(depositTotal);
		mod.add(Amounts.ZERO);
		mod.add(Boolean.valueOf(false));
		mod.add(line);

		final XArray request = new XArray();
		request.clear();
		request.add("INSERT");
		request.add(mod);

		// The writer is executed and read at once, so TICKET comes from the row this insert
		// produced.
		ticketWriter.execute(request);

		return (Integer)ticketWriter.nextRow().get("TICKET");
	}

	private void updatePaid(final Integer note, final BigDecimal total,
			final BigDecimal paid) throws SQLException {
		if (updatePaidStmt == null)
			updatePaidStmt = prepare("UPDATE TICKETS "
					+ "SET ENTREGADO=ENTREGADO+?,PENDIENTE=? " + "WHERE CODIGO=?");

		int col = 1;
		// ENTREGADO grows by paid, and PENDIENTE stays true unless paid equals total. Paying 40.00
		// against 60.00 leaves the note pending, while 60.00 clears the flag.
		updatePaidStmt.setObject(col++, paid);
		updatePaidStmt.setObject(col++,
				Boolean.valueOf(total.compareTo(paid) != 0));
		updatePaidStmt.setObject(col++, note);

		// A zero update count aborts the operation with an exception.
		if (updatePaidStmt.executeUpdate() == 0)
			throw new SQLException();
	}

	private void linkNote(final Integer deposit, final Integer note)
			throws SQLException {
		if (linkNoteStmt == null)
			linkNoteStmt = prepare("UPDATE TICKETS " + "SET ACTNOTA=? "
					+ "WHERE CODIGO=?");

		// Stores the note code in ACTNOTA of the deposit ticket (the row with CODIGO = deposit),
		// linking the deposit back to the note.
		linkNoteStmt.setObject(1, note);
		linkNoteStmt.setObject(2, deposit);

		if (linkNoteStmt.executeUpdate() == 0)
			throw new SQLException();
	}

	private void writeTicketRecord(final Integer newTicket,
			final Integer code,
			final Integer warehouse, final XDate date, final XTime time,
			final Integer register, final Integer number,
			final BigDecimal paid, final BigDecimal change,
			final Integer note, final String workDivision,
			final String salesmanCode, final boolean sendBill,
			final String defaultObservations) throws SQLException {
		// rec1 and rec2 are positional lists. change is null unless execute found an overpayment,
		// and note here receives the return ticket passed to execute.
		XArray rec1 = new XArray();
		rec1.add(code);
		rec1.add(warehouse);
		rec1.add(date);
		rec1.add(time);
		rec1.add(register);
		rec1.add(number);
		rec1.add(paid);

		XArray rec2 = new XArray();
		rec2.add(register);
		rec2.add(number);
		rec2.add(paid);
		rec2.add(change);
		rec2.add(null);
		rec2.add(note);

		rec2.add(workDivision);
		rec2.add(salesmanCode);

		rec2.add(null);

		XArray request = new XArray();
		// The request is the marker T followed by the ticket code, both lists, the billing flag
		// and the default observations, in that order.
		request.add("T");
		request.add(newTicket);
		request.add(rec1);
		request.add(rec2);
		request.add(Boolean.valueOf(sendBill));
		request.add(defaultObservations);

		lineWriter.execute(request);
	}

	private BigDecimal[] splitByTaxRate(final Integer note,
			BigDecimal total, BigDecimal paid) throws SQLException {
		// There are six slots, one per TIPOIVA value. A null tax type goes to slot 0, and a value
		// outside 0 to 5 fails with ArrayIndexOutOfBoundsException.
		BigDecimal[] amounts = new BigDecimal[6];
		Arrays.fill(amounts, Amounts.ZERO);

		if (linesStmt == null)
			linesStmt = prepare("SELECT UNIDADES,PRECIOFIN,TIPOIVA " +
					"FROM TICKETSLIN " +
					"ORDER BY TICKET,LINEA " +
					"INDEX TICKET=?");

		linesStmt.setObject(1, note);

		final ResultSet rsLine = linesStmt.executeQuery();

		while (rsLine.next()) {
			final Integer tipoIva = (Integer)rsLine.getObject("TIPOIVA");
			final BigDecimal units = rsLine.getBigDecimal("UNIDADES");
			final BigDecimal price = rsLine.getBigDecimal("PRECIOFIN");

			// Each line is rounded to cents before it is summed, so 3 units at 1.335 give 4.005,
			// stored as 4.01.
			BigDecimal product = units.multiply(price).setScale(2,
					RoundingMode.HALF_UP);
			final int i = tipoIva == null? 0: tipoIva.intValue();
			amounts[i] = amounts[i].add(product);
		}

		// Ajustar los importes al total pendiente, desde el último tipo.
		for (int i = amounts.length - 1; i >= 0; i--) {
			// Slots whose sign matches the remaining total, or any once it is zero, are capped to
			// it. For example, slots 0,
			// 50.00 and 30.00 with total 60.00 become 0, 30.00 and 30.00.
			final int aSigno = amounts[i].signum();
			final int tSigno = total.signum();
			final int comp = total.compareTo(amounts[i]);
			if (aSigno > 0 && tSigno >= 0 && comp < 0
					|| aSigno < 0 && tSigno <= 0 && comp > 0)
				amounts[i] = total;

			total = total.subtract(amounts[i]);
		}

		// Repartir lo entregado entre los tipos, desde el primero.
		for (int i = 0; i < amounts.length; i++) {
			// Slots are filled in tax order until paid runs out, each capped to what remains.
			// Slots 0, 30.00 and 30.00 with paid 40.00 become 0, 30.00 and 10.00, and a zero slot
			// stays zero.
			final int aSigno = amounts[i].signum();
			final int pSigno = paid.signum();
			final int comp = paid.compareTo(amounts[i]);
			if (aSigno > 0 && pSigno >= 0 && comp < 0
					|| aSigno < 0 && pSigno <= 0 && comp > 0)
				amounts[i] = paid;

			paid = paid.subtract(amounts[i]);
		}

		return amounts;
	}

	@Override
	public SQLRow nextRow() {
		final boolean b = done;
		done = false;
		return b? row: null;
	}

	@Override
	public void close() {
		// The four statements are closed and nulled so later calls prepare them again, and both
		// helper procedures are closed.
		closeQuietly(ticketStmt);
		ticketStmt = null;

		closeQuietly(updatePaidStmt);
		updatePaidStmt = null;

		closeQuietly(linesStmt);
		linesStmt = null;

		closeQuietly(linkNoteStmt);
		linkNoteStmt = null;

		closeQuietly(ticketWriter);
		closeQuietly(lineWriter);
	}
}
