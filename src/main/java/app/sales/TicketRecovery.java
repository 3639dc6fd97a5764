/*
 * Recovers an existing ticket into the current till. execute checks that the store matches, runs
 * the cash close check and loads the till's VAT settings. Through TicketLineTable it confirms the
 * ticket still matches what the caller saw, and it refuses tickets that other tickets name in
 * ACTNOTA. A ticket that is a delivery on account of a note has its amount taken back from that
 * note and is deleted. Any other ticket is re-dated and repriced and becomes a type A ticket with
 * a new number. Any VAT register record under the ticket's stored VAT number is then deleted.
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
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

public class TicketRecovery extends Procedure {
	private PreparedStatement checkDeliveryStatement, noteTotalsStatement, updateTicketStatement, updateTicketHeaderStatement;
	private PreparedStatement ticketLinesStatement, updateLineStatement;
	private CashCloseChecker journal;
	private TicketLineTable documentWriter;
	private VatRecord vatReport;
	private boolean hasResult;
	/**
	 * The single TOTAL column: execute sets the caller's total, and the header update on the copy
	 * path replaces it with the recomputed sum.
	 */
	private final SQLRow resultRow = createRow(ROW_TYPE);
	private static final SQLRowType ROW_TYPE = new SQLRowType();
	static {
		ROW_TYPE.add("TOTAL", Types.DECIMAL);
	}
	@Override
	public void execute(XArray arg) throws SQLException {
		// Arguments: ticket, its store, till, VAT series, date, year, VAT number and total as the
		// caller saw them, then the current store, till, date and time.
		Iterator it = arg.iterator();
		Integer ticket = (Integer)it.next(), almacen1 = (Integer)it.next(), caja1 = (Integer)it.next();
		String iva = (String)it.next();
		XDate fecha = XDate.get(it.next());
		Integer iaño = (Integer)it.next(), inumero = (Integer)it.next();
		BigDecimal total = (BigDecimal)it.next();
		Integer almacen2 = (Integer)it.next(), caja2 = (Integer)it.next();
		XDate clock = XDate.get(it.next());
		XTime hora = XTime.get(it.next());
		assert !it.hasNext();
		assert almacen2 != null && caja2 != null && clock != null;
		// Only the store must match; till and date may differ.
		if (!almacen1.equals(almacen2)) throw new SQLException("No se puede recuperar documentos de otro almacén.");
		// Unless the series is N or A, the ticket is expected to come from this same till and
		// date.
		assert iva.equals("N") || iva.equals("A") || caja1.equals(caja2) && fecha.equals(clock);
		// Must run before any documentWriter call, because updateJournal is what creates
		// documentWriter.
		updateJournal(almacen1, caja2, clock, hora);
		ResultSet cursor = documentWriter.checkTicketVersion(ticket, almacen1, caja1, iva, fecha, iaño, inumero, total);
		// Year, series and VAT number are replaced by the values in the row checkTicketVersion
		// returned, and saveVatReport uses these.
		iaño = (Integer)cursor.getObject("ANYO");
		iva = cursor.getString("IVASERIE");
		inumero = (Integer)cursor.getObject("IVANUMERO");
		checkNoDeliveries(ticket);
		resultRow.set("TOTAL", total);
		// The copy path gets the current date as the new date and the ticket's own date as the
		// date to move stock from.
		if (recoverDeliveredTicket(ticket)) documentWriter.deleteTicket(ticket);
		else copyTicketLines(ticket, almacen1, caja2, clock, hora, fecha);
		// Runs on both paths and does nothing when the ticket has no VAT number.
		saveVatReport(iaño, iva, inumero);
		hasResult = true;
	}
	private void saveVatReport(Integer iaño, String iva, Integer inumero) throws SQLException {
		if (inumero != null) {
			if (vatReport == null) {
				vatReport = new VatRecord();
				vatReport.attach(this);
			}
			vatReport.prepareRecord("IVAREP");
			vatReport.find(iaño, iva, inumero);
			vatReport.delete();
		}
	}
	private void updateJournal(Integer almacen, Integer caja, XDate fecha, XTime hora) throws SQLException {
		if (journal == null) {
			journal = new CashCloseChecker();
			journal.attach(this);
		}
		journal.check(almacen, caja, fecha, hora);
		if (documentWriter == null) {
			documentWriter = new TicketLineTable();
			documentWriter.attach(this);
		}
		documentWriter.loadCashBoxIva(almacen, caja, fecha);
	}
	private void checkNoDeliveries(Integer ticket) throws SQLException {
		if (checkDeliveryStatement == null) {
			// A ticket whose ACTNOTA names this one is a delivery on account against it; fetch
			// size 1 because only existence matters.
			checkDeliveryStatement = prepare("SELECT ACTNOTA FROM TICKETS ORDER BY ACTNOTA INDEX ACTNOTA=?");
			checkDeliveryStatement.setFetchSize(1);
		}
		checkDeliveryStatement.setObject(1, ticket);
		if (checkDeliveryStatement.executeQuery().next()) throw new SQLException("No se puede recuperar la nota porque tiene entregas a cuenta.");
	}
	// When the ticket is a delivery on account of a note, takes its amount back from the note and returns true.
	private boolean recoverDeliveredTicket(Integer ticket) throws SQLException {
		if (noteTotalsStatement == null) noteTotalsStatement = prepare("SELECT TIPO,TOTAL,ACTNOTA,N.TOTAL,N.ENTREGADO,C.RECUPERFIN FROM TICKETS,TICKETS N,CAJASPV C WHERE CODIGO=? AND ACTNOTA=N.CODIGO AND ALMACEN=C.ALMACEN AND CAJA=C.NUMERO");
		noteTotalsStatement.setObject(1, ticket);
		ResultSet cursor = noteTotalsStatement.executeQuery();
		cursor.next();
		Integer actnota = (Integer)cursor.getObject("ACTNOTA");
		if (actnota == null) {
			String tipo = cursor.getString("TIPO");
			// A plain ticket of type T or F may be recovered only where the till's RECUPERFIN is
			// set; other types pass.
			if (!cursor.getBoolean("C.RECUPERFIN") && ("T".equals(tipo) || "F".equals(tipo))) throw new SQLException("No está permitido recuperar tickets en esta caja.");
			return false;
		}
		BigDecimal total = cursor.getBigDecimal("TOTAL");
		BigDecimal ntotal = cursor.getBigDecimal("N.TOTAL");
		// With a note total of 100, 70 delivered and this ticket for 30, delivered becomes 40;
		// since 100 differs from 40, the note is pending again.
		BigDecimal entregado = cursor.getBigDecimal("N.ENTREGADO").subtract(total);
		boolean pendiente = ntotal.compareTo(entregado) != 0;
		if (updateTicketStatement == null) updateTicketStatement = prepare("UPDATE TICKETS SET ENTREGADO=?,PENDIENTE=? WHERE CODIGO=?");
		int i = 1;
		updateTicketStatement.setObject(i++, entregado);
		updateTicketStatement.setObject(i++, pendiente);
		// Updates the note named by ACTNOTA, not this ticket.
		updateTicketStatement.setObject(i++, actnota);
		if (updateTicketStatement.executeUpdate() == 0) throw new SQLException();
		return true;
	}
	// Moves the ticket lines to the new date, recomputing prices and the ticket total.
	private void copyTicketLines(Integer ticket, Integer almacen, Integer caja, XDate fecha, XTime hora, XDate recupera) throws SQLException {
		// Stock movements are posted at the till's store (almacen), and the header takes the
		// current till.
		ResultSet cursor = queryTicketLines(ticket);
		BigDecimal total = Amounts.ZERO;
		while (cursor.next()) {
			Integer idx = (Integer)cursor.getObject("LINEA"), iva = (Integer)cursor.getObject("TIPOIVA");
			Integer escalav = (Integer)cursor.getObject("A.ESCALAV");
			String articulo = cursor.getString("ARTICULO"), artserie = cursor.getString("ARTSERIE");
			BigDecimal unidades = cursor.getBigDecimal("UNIDADES"), precioC = cursor.getBigDecimal("PRECIOINI");
			Integer cajas = (Integer)cursor.getObject("CAJAS");
			BigDecimal descuento = cursor.getBigDecimal("DESCUENTO");
			// precioC2 is the starting price after discount and is written as PRECIOFIN; precioF
			// starts equal and is written as PRECIO.
			BigDecimal precioC2 = AmountMath.applyDiscountRate(precioC, descuento), precioF = precioC2;
			// Each line adds units times discounted price, rounded half up to 2 decimals: 3 ×
			// 1.235 = 3.705 adds 3.71.
			total = total.add(unidades.multiply(precioC2).setScale(2, RoundingMode.HALF_UP));
			if (iva != null) {
				// Lines without a VAT type keep precioF equal to the discounted price; articles
				// without ESCALAV use 2.
				if (escalav == null) escalav = 2;
				precioF = AmountMath.deriveCostFromMargin(precioF, documentWriter.getIvaPercent(iva), escalav);
			}
			updateLine(ticket, idx, fecha, precioC2, precioF, articulo, artserie, almacen, recupera, unidades, cajas);
		}
		updateTicketHeader(ticket, almacen, caja, fecha, hora, total);
	}
	private ResultSet queryTicketLines(Integer ticket) throws SQLException {
		if (ticketLinesStatement == null) ticketLinesStatement = prepare("SELECT LINEA,UNIDADES,CAJAS,PRECIOINI,DESCUENTO,TIPOIVA,A.ESCALAV,ARTICULO,ARTSERIE FROM TICKETSLIN,ARTICULOS A WHERE ARTICULO=A.CODIGO ORDER BY TICKET,LINEA INDEX TICKET=?");
		ticketLinesStatement.setObject(1, ticket);
		return ticketLinesStatement.executeQuery();
	}
	private void updateLine(Integer ticket, Integer idx, XDate fecha, BigDecimal precioC, BigDecimal precioF, String articulo, String artserie, Integer almacen, XDate recupera, BigDecimal unidades, Integer cajas) throws SQLException {
		if (updateLineStatement == null) updateLineStatement = prepare("UPDATE TICKETSLIN SET FECHA=?,PRECIOFIN=?,PRECIO=? WHERE TICKET=? AND LINEA=?");
		// A date change moves the stock movement from the old date to the new one.
		if (articulo != null && !fecha.equals(recupera)) {
			// The old date gets the negated units and boxes and the new date the positive ones, so
			// 2 units in 1 box post −2/−1 then +2/+1. Lines without an article post nothing.
			documentWriter.postAccounting(articulo, artserie, almacen, recupera, unidades.negate(), -cajas, false);
			documentWriter.postAccounting(articulo, artserie, almacen, fecha, unidades, cajas, false);
		}
		int i = 1;
		updateLineStatement.setObject(i++, fecha);
		updateLineStatement.setObject(i++, precioC);
		updateLineStatement.setObject(i++, precioF);
		updateLineStatement.setObject(i++, ticket);
		updateLineStatement.setObject(i++, idx);
		if (updateLineStatement.executeUpdate() == 0) throw new SQLException();
	}
	private void updateTicketHeader(Integer ticket, Integer almacen, Integer caja, XDate fecha, XTime hora, BigDecimal total) throws SQLException {
		// The ticket becomes type A on the new till, date and time, loses its VAT series and
		// number, and is no longer pending.
		if (updateTicketHeaderStatement == null) updateTicketHeaderStatement = prepare("UPDATE TICKETS SET ANYO=?,CAJA=?,TIPO='A',NUMERO=?,FECHA=?,HORA=?,TOTAL=?,IVASERIE=NULL,IVANUMERO=NULL,PENDIENTE=FALSE WHERE CODIGO=?");
		// A fresh number in the type A sequence of this store, till and date.
		Integer numero = documentWriter.nextTicketNumber(almacen, caja, "A", fecha);
		int i = 1;
		updateTicketHeaderStatement.setObject(i++, documentWriter.computeYear(fecha));
		updateTicketHeaderStatement.setObject(i++, caja);
		updateTicketHeaderStatement.setObject(i++, numero);
		updateTicketHeaderStatement.setObject(i++, fecha);
		updateTicketHeaderStatement.setObject(i++, hora);
		updateTicketHeaderStatement.setObject(i++, total);
		updateTicketHeaderStatement.setObject(i++, ticket);
		if (updateTicketHeaderStatement.executeUpdate() == 0) throw new SQLException();
		resultRow.set("TOTAL", total);
	}
	@Override
	public SQLRow nextRow() {
		boolean k = hasResult;
		hasResult = false;
		return k? resultRow: null;
	}
	@Override
	public void close() {
		closeQuietly(checkDeliveryStatement);
		checkDeliveryStatement = null;
		closeQuietly(noteTotalsStatement);
		noteTotalsStatement = null;
		closeQuietly(ticketLinesStatement);
		ticketLinesStatement = null;
		closeQuietly(updateTicketStatement);
		updateTicketStatement = null;
		closeQuietly(updateTicketHeaderStatement);
		updateTicketHeaderStatement = null;
		closeQuietly(updateLineStatement);
		updateLineStatement = null;
		closeQuietly(journal);
		closeQuietly(documentWriter);
		closeQuietly(vatReport);
	}
}
