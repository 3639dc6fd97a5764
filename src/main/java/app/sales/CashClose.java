/*
 * Builds a one-row daily close summary for one register (almacen, caja) on one date. It gathers
 * counts and totals of tickets, invoices, notes and delivery notes, cash, card and voucher
 * takings, cash payments, and the opening and closing change float. computeSummary runs the four
 * summing passes first, because they record the earliest and latest HORA of the day's ticket,
 * cobro and CPV rows, and the change passes use those times in their queries and stopping tests.
 * The opening float starts from a CAJASPVA count before the day's activity and adds later cash
 * movements up to the previous day. The closing float starts from a count after the day and backs
 * out cash movements from the next day up to that count.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

/**
 * Compute the sum of the cash register sales specified.
 */
public class CashClose
extends  Procedure
{
    /**
     * Each statement is prepared on its first use, then rebound and reused on every computation;
     * close closes them and resets them to null so the next use prepares them again.
     */
    private PreparedStatement	prevChangeStmt;
    private PreparedStatement	nextChangeStmt;
    private PreparedStatement	albaranStmt;
    private PreparedStatement	cobrosStmt;
    private PreparedStatement	cpvStmt;
    private PreparedStatement	ticketsStmt;
    private PreparedStatement	cobrosNoCardStmt;
    private PreparedStatement	cpvRangeStmt;
    private PreparedStatement	ticketsRangeStmt;

    /**
     * Shared by shiftDate; setTime overwrites it on each call, so no date carries over between
     * calls.
     */
    private GregorianCalendar 	calendar = new GregorianCalendar();
    /**
     * Earliest and latest HORA among the day's ticket, cobro and CPV rows, as recorded by
     * trackTimes; the change queries use them to separate the day's activity from float counts
     * taken before or after it.
     */
    private XTime 		earliestTime;
    private XTime 		latestTime;
    /**
     * True only between a completed computeSummary and the next nextRow call.
     */
    private boolean 		resultReady;

    /**
     * The single result row, overwritten by each computation and returned by reference from
     * nextRow, so a caller holding it sees the next computation's values.
     */
    private final SQLRow 	summaryRow = createRow(rowType);

    /**
     * The ...INI/...FIN number columns stay null while no document of that kind is found. CAJASCOB
     * and CAJASCPV tell whether any cobro or CPV row existed, and CAMBIOINI, CAMBIOFIN and
     * RETIRADO hold the float figures.
     */
    private static final SQLRowType rowType = new SQLRowType();
    static {
	rowType.add("COBROSEFECTIVO",           Types.DECIMAL);
	rowType.add("COBROSBONO",               Types.DECIMAL);
	rowType.add("COBROSTARJETA",            Types.DECIMAL);
	rowType.add("PAGOSEFECTIVO",            Types.DECIMAL);
	rowType.add("TICKETNUM",                Types.INTEGER);
	rowType.add("TICKETINI",                Types.INTEGER);
	rowType.add("TICKETFIN",                Types.INTEGER);
	rowType.add("TICKETTOT",                Types.DECIMAL);
	rowType.add("FACTURANUM",               Types.INTEGER);
	rowType.add("FACTURAINI",               Types.INTEGER);
	rowType.add("FACTURAFIN",               Types.INTEGER);
	rowType.add("FACTURATOT",               Types.DECIMAL);
	rowType.add("NOTANUM",                  Types.INTEGER);
	rowType.add("NOTATOT",                  Types.DECIMAL);
	rowType.add("ALBNUM",                   Types.INTEGER);
	rowType.add("ALBTOT",                   Types.DECIMAL);
	rowType.add("CAJASCPV",                 Types.BIT);
	rowType.add("CAJASCOB",                 Types.BIT);
	rowType.add("CAMBIOINI",                Types.DECIMAL);
	rowType.add("CAMBIOFIN",                Types.DECIMAL);
	rowType.add("RETIRADO",                 Types.DECIMAL);
    }

    @Override
    public void execute (XArray arg) throws SQLException
    {
	// The argument must hold almacen, caja and fecha in that order; the casts fail on other types,
	// and the assert checks for extra items only when assertions are on.
	Iterator it = arg.iterator();
	Integer almacen = (Integer) it.next();
	Integer caja = (Integer) it.next();
	XDate fecha = XDate.get(it.next());
	assert !it.hasNext();
	computeSummary(almacen, caja, fecha);
    }

    public void computeSummary (Integer almacen, Integer caja, XDate fecha)
	throws SQLException
    {
	// Cleared first, so if any step below throws, nextRow returns null instead of a half-filled
	// row.
	resultReady = false;
	resetSummary();
	sumTickets(almacen, caja, fecha);
	sumAlbaranes(almacen, caja, fecha);
	sumCobros(almacen, caja, fecha);
	sumCpv(almacen, caja, fecha);
	// The change steps must follow the four sums, because they read earliestTime and latestTime,
	// which only trackTimes inside those sums moves.
	computeInitialChange(almacen, caja, fecha);
	computeFinalChange(almacen, caja, fecha);
	resultReady = true;
    }

    //////////////////////////////////////////////////////////////////////

    /**
     * Resetear el sumario a 0.
     */
    private void resetSummary()
    {
	// earliestTime starts high and latestTime at zero so trackTimes can narrow both from the rows
	// read; if the day has no ticket, cobro or CPV rows, the change queries run with these
	// starting values.
	earliestTime = new XTime(235959999);
	latestTime = new XTime(0);

	summaryRow.set("CAMBIOINI", Amounts.ZERO);
	summaryRow.set("CAMBIOFIN", Amounts.ZERO);
	summaryRow.set("RETIRADO", Amounts.ZERO);

	summaryRow.set("COBROSEFECTIVO", Amounts.ZERO);
	summaryRow.set("COBROSTARJETA", Amounts.ZERO);
	summaryRow.set("COBROSBONO", Amounts.ZERO);
	summaryRow.set("PAGOSEFECTIVO", Amounts.ZERO);
	summaryRow.set("TICKETNUM", (Integer) 0);
	// Number ranges start null, meaning none seen yet, so setMinimum and setMaximum take the first
	// number as is.
	summaryRow.setNull("TICKETINI");
	summaryRow.setNull("TICKETFIN");
	summaryRow.set("TICKETTOT", Amounts.ZERO);
	summaryRow.set("FACTURANUM", (Integer) 0);
	summaryRow.setNull("FACTURAINI");
	summaryRow.setNull("FACTURAFIN");
	summaryRow.set("FACTURATOT", Amounts.ZERO);
	summaryRow.set("NOTANUM", (Integer) 0);
	summaryRow.set("NOTATOT", Amounts.ZERO);
	summaryRow.set("ALBNUM", (Integer) 0);
	summaryRow.set("ALBTOT", Amounts.ZERO);
    }

    //////////////////////////////////////////////////////////////////////

    /**
     * Sumar los tickets.
     */
    private void sumTickets (Integer almacen, Integer caja, XDate fecha)
	throws SQLException
    {
	if (ticketsStmt == null) {
	    // The three markers sit in the INDEX clause and are bound below in the order FECHA,
	    // ALMACEN, CAJA; type 'A' rows are excluded.
	    ticketsStmt = prepare(
		"SELECT HORA,TIPO,NUMERO,TOTAL,ENTREGADO,BONO,BANTARJETA" +
		" FROM TICKETS" +
		" WHERE TIPO<>'A'" +
		" ORDER BY FECHA,ALMACEN,CAJA,TIPO,NUMERO" +
		" INDEX FECHA=?,ALMACEN=?,CAJA=?"
		);
	}
	int pos = 1;
	ticketsStmt.setObject(pos++, fecha);
	ticketsStmt.setObject(pos++, almacen);
	ticketsStmt.setObject(pos++, caja);

	ResultSet rs = ticketsStmt.executeQuery();
	while (rs.next()) {
	    // Every ticket row, notes included, widens the day's activity window.
	    trackTimes(rs);

	    // Determinar si el pago es en efectivo, tarjeta, etc.
	    String 		tipo = rs.getString("TIPO");
	    Integer 		numero = (Integer) rs.getObject("NUMERO");
	    BigDecimal 		total = rs.getBigDecimal("TOTAL");
	    // Notes (type N) count toward NOTANUM and NOTATOT but add nothing to takings.
	    if (!"N".equals(tipo)) {
		BigDecimal 	entregado = getAmountOrZero(rs, "ENTREGADO");
		BigDecimal 	bonos = getAmountOrZero(rs, "BONO");
		// Example: total 50, bono 5, a card and entregado 20 gives cash 20, card 25 and voucher 5.
		// With no card all 45 is cash, and with a card and entregado 0 all 45 goes to card.
		if (rs.getObject("BANTARJETA") == null) {
		    addAmount("COBROSEFECTIVO", total.subtract(bonos));
		} else if (entregado.signum() == 0) {
		    addAmount("COBROSTARJETA", total.subtract(bonos));
		} else {
		    addAmount("COBROSEFECTIVO", entregado);
		    addAmount("COBROSTARJETA",
			      total.subtract(entregado.add(bonos)));
		}
		addAmount("COBROSBONO", bonos);
	    }

	    // Actualizar los registros adecuados al tipo.
	    if ("T".equals(tipo)) {
		increment("TICKETNUM");
		// Across tickets 12, 9 and 15, TICKETINI ends at 9 and TICKETFIN at 15.
		setMinimum("TICKETINI", numero);
		setMaximum("TICKETFIN", numero);
		addAmount("TICKETTOT", total);
	    } else if ("F".equals(tipo)) {
		increment("FACTURANUM");
		setMinimum("FACTURAINI", numero);
		setMaximum("FACTURAFIN", numero);
		addAmount("FACTURATOT", total);
	    } else {
		// Any type other than T or F lands here; the assert checks that it is N only when
		// assertions are enabled.
		assert "N".equals(tipo);
		increment("NOTANUM");
		addAmount("NOTATOT", total);
	    }
	}
    }

    /**
     * Recuperar un dato numérico, devolviendo 0 si el resultado es nulo.
     */
    private BigDecimal getAmountOrZero (ResultSet rs, String name)
	throws SQLException
    {
	BigDecimal result = rs.getBigDecimal(name);
	if (result == null) {
	    result = Amounts.ZERO;
	}
	return result;
    }

    //////////////////////////////////////////////////////////////////////

    /**
     * Sumar los albaranes.
     */
    private void sumAlbaranes (Integer almacen, Integer caja, XDate fecha)
	throws SQLException
    {
	if (albaranStmt == null) {
	    albaranStmt = prepare(
		"SELECT A.TOTALBARAN" +
		" FROM CAJASALB,VENALBARANES A" +
		" WHERE ALBANYO=A.ANYO AND" +
		       " ALBSERIE=A.SERIE AND" +
		       " ALBNUMERO=A.NUMERO" +
		" ORDER BY ALMACEN,NUMERO,FECHA" +
		" INDEX ALMACEN=?,NUMERO=?,FECHA=?"
		);
	}
	// Here the markers run ALMACEN, NUMERO, FECHA, with caja bound to the NUMERO column, unlike
	// the ticket query's order.
	int pos = 1;
	albaranStmt.setObject(pos++, almacen);
	albaranStmt.setObject(pos++, caja);
	albaranStmt.setObject(pos++, fecha);

	ResultSet rs = albaranStmt.executeQuery();
	while (rs.next()) {
	    // Delivery notes only feed ALBNUM and ALBTOT; they touch neither takings nor the activity
	    // window.
	    increment("ALBNUM");
	    addAmount("ALBTOT", rs.getBigDecimal("A.TOTALBARAN"));
	}
    }

    //////////////////////////////////////////////////////////////////////

    /**
     * Sumar los cobros.
     */
    private void sumCobros (Integer almacen, Integer caja, XDate fecha)
	throws SQLException
    {
	if (cobrosStmt == null) {
	    cobrosStmt = prepare(
		"SELECT HORA,BANTARJETA,C.IMPORTE" +
		" FROM CAJASCOB,COBROS C" +
		" WHERE COBRO=C.CODIGO" +
		" ORDER BY ALMACEN,NUMERO,FECHA" +
		" INDEX ALMACEN=?,NUMERO=?,FECHA=?"
		);
	}
	int pos = 1;
	cobrosStmt.setObject(pos++, almacen);
	cobrosStmt.setObject(pos++, caja);
	cobrosStmt.setObject(pos++, fecha);

	ResultSet rs = cobrosStmt.executeQuery();
	// Set false before the loop and true on each row, so CAJASCOB tells whether the register had
	// any cobro that day.
	summaryRow.set("CAJASCOB", false);
	while (rs.next()) {
	    trackTimes(rs);

	    summaryRow.set("CAJASCOB", true);
	    BigDecimal importe = rs.getBigDecimal("C.IMPORTE");
	    // A cobro with no card bank counts wholly as cash, any other wholly as card.
	    if (rs.getObject("BANTARJETA") == null) {
		addAmount("COBROSEFECTIVO", importe);
	    } else {
		addAmount("COBROSTARJETA", importe);
	    }
	}
    }

    //////////////////////////////////////////////////////////////////////

    /**
     * Sumar las anotaciones a CPV.
     */
    private void sumCpv (Integer almacen, Integer caja, XDate fecha)
	throws SQLException
    {
	if (cpvStmt == null) {
	    cpvStmt = prepare(
		"SELECT HORA,TIPO,IMPORTE" +
		" FROM CAJASCPV" +
		" ORDER BY ALMACEN,NUMERO,FECHA" +
		" INDEX ALMACEN=?,NUMERO=?,FECHA=?"
		);
	}
	int pos = 1;
	cpvStmt.setObject(pos++, almacen);
	cpvStmt.setObject(pos++, caja);
	cpvStmt.setObject(pos++, fecha);

	ResultSet rs = cpvStmt.executeQuery();
	summaryRow.set("CAJASCPV", false);
	while (rs.next()) {
	    trackTimes(rs);

	    summaryRow.set("CAJASCPV", true);
	    String tipo = rs.getString("TIPO");
	    BigDecimal importe = rs.getBigDecimal("IMPORTE");
	    // C entries are cash taken in and join COBROSEFECTIVO, and P entries are cash paid out;
	    // any other type always throws, whether or not assertions are on.
	    if ("C".equals(tipo)) {
		addAmount("COBROSEFECTIVO", importe);
	    } else if ("P".equals(tipo)) {
		addAmount("PAGOSEFECTIVO", importe);
	    } else {
		throw new AssertionError();
	    }
	}
    }

    /**
     * Monitorizar las horas a las que se realiza alguna operación de la
     * caja; se usan al calcular el cambio inicial y final.
     */
    private void trackTimes (ResultSet rs) 
	throws SQLException
    {
	XTime hora = (XTime) rs.getObject("HORA");
	// Each row can only lower earliestTime or raise latestTime; no other method changes them after
	// resetSummary.
	if (earliestTime.compareTo(hora) > 0) {
	    earliestTime = hora;
	}
	if (latestTime.compareTo(hora) < 0) {
	    latestTime = hora;
	}
    }

    //////////////////////////////////////////////////////////////////////

    private void addAmount (String name, BigDecimal increase)
    {
	// Relies on the field being non-null, which resetSummary ensures for every amount column this
	// class adds to.
	summaryRow.set(name, summaryRow.getBigDecimal(name).add(increase));
    }

    private void setMinimum (String name, Integer candidate)
    {
	// A null field means no value yet, so the first candidate is always stored.
	if (summaryRow.isNull(name) || summaryRow.getInt(name) > candidate) {
	    summaryRow.set(name, candidate);
	}
    }

    private void setMaximum (String name, Integer candidate)
    {
	if (summaryRow.isNull(name) || summaryRow.getInt(name) < candidate) {
	    summaryRow.set(name, candidate);
	}
    }

    private void increment (String name)
    {
	summaryRow.set(name, summaryRow.getInt(name) + 1);
    }

    //////////////////////////////////////////////////////////////////////

    /*
     * El cambio inicial se determina recuperando el último cambio
     * dado por CPV para la misma caja antes del día, y aplicando después
     * los movimientos posteriores hasta el (DIA-1).
     */
    private void computeInitialChange
	(Integer almacen, Integer caja, XDate fecha)
	throws SQLException
    {
	// These stay null when no earlier float count is found; CAMBIOINI then keeps zero from
	// resetSummary, and the range passes get a null start date and hour.
	XDate cfechaIni = null;
	XTime choraIni = null;
	ResultSet rs = queryPreviousChanges(almacen, caja, fecha);
	// Rows come newest first. Each sets CAMBIOINI, and the loop stops at the first row dated
	// before fecha, or on fecha at or before earliestTime. That row's FECHA and HORA become the
	// start of the catch-up range.
	while (rs.next()) {
	    cfechaIni = (XDate) rs.getObject("FECHA");
	    choraIni = (XTime) rs.getObject("HORA");
	    BigDecimal cambio = rs.getBigDecimal("CAMBIO");
	    summaryRow.set("CAMBIOINI", cambio);
	    int d = fecha.compareTo(cfechaIni);
	    // The query admits no date after fecha, so cfechaIni is never later.
	    assert d >= 0;
	    if (d > 0 || (d == 0 && earliestTime.compareTo(choraIni) >= 0)) {
		break;
	    }
	}
	// Movements run only up to the day before fecha, keeping the day's own activity out of the
	// opening float. Example: a float of 100 counted at 18:00 the day before, a 30 cash ticket at
	// 19:00 and a 10 P entry at 20:00 give CAMBIOINI 120.
	XDate fechaIni = shiftDate(fecha, -1);
	applyTicketMovements("CAMBIOINI", almacen, caja,
			     cfechaIni, choraIni, fechaIni, null);
	applyCobrosBalance("CAMBIOINI", almacen, caja,
			   cfechaIni, choraIni, fechaIni, null);
	applyCpvMovements("CAMBIOINI", almacen, caja,
			  cfechaIni, choraIni, fechaIni, null);
    }

    private ResultSet queryPreviousChanges
	(Integer almacen, Integer caja, XDate fecha)
	throws SQLException
    {
	if (prevChangeStmt == null) {
	    prevChangeStmt = prepare(
		"SELECT FECHA,HORA,CAMBIO" +
		" FROM CAJASPVA" +
		" WHERE FECHA<? OR FECHA=? AND HORA<?" +
		" ORDER BY ALMACEN DESC,NUMERO DESC,FECHA DESC,HORA DESC" +
		" INDEX ALMACEN=?,NUMERO=?,FECHA>?"
		);
	}
	int pos = 1;
	// Markers bind fecha twice and earliestTime for the WHERE, then almacen, caja and fecha for
	// the INDEX; the descending order puts the newest count first.
	prevChangeStmt.setObject(pos++, fecha);
	prevChangeStmt.setObject(pos++, fecha);
	prevChangeStmt.setObject(pos++, earliestTime);
	prevChangeStmt.setObject(pos++, almacen);
	prevChangeStmt.setObject(pos++, caja);
	prevChangeStmt.setObject(pos++, fecha);
	return  prevChangeStmt.executeQuery();
    }

    /*
     * El cambio final se determina recuperando el siguiente cambio
     * dado por CPV para la misma caja, y aplicando los movimientos
     * desde el (DIA+1) hasta ese cambio.
     */
    private void computeFinalChange
	(Integer almacen, Integer caja, XDate fecha)
	throws SQLException
    {
	// These stay null when no later float count is found, and CAMBIOFIN then keeps zero from
	// resetSummary.
	XDate cfechaFin = null;
	XTime chaoraFin = null;
	ResultSet rs = queryNextChanges(almacen, caja, fecha);
	// Rows come oldest first, and each one overwrites CAMBIOFIN. A count on fecha passes its
	// RETIRADO to the day's RETIRADO field through SQLRow.add; a count on a later date passes it
	// to CAMBIOFIN instead, and a count on an earlier date always throws.
	while (rs.next()) {
	    cfechaFin = (XDate) rs.getObject("FECHA");
	    chaoraFin = (XTime) rs.getObject("HORA");
	    summaryRow.set("CAMBIOFIN", rs.getObject("CAMBIO"));
	    int d = fecha.compareTo(rs.getDate("FECHA"));
	    if (d == 0) {
		summaryRow.add("RETIRADO", rs.getBigDecimal("RETIRADO"));
	    } else if (d < 0) {
		summaryRow.add("CAMBIOFIN", rs.getBigDecimal("RETIRADO"));
	    } else {
		throw new AssertionError();
	    }
	    // Example: counts on fecha at 14:00 and 22:00 with latestTime 21:00 send both RETIRADO
	    // figures to RETIRADO; the loop stops at 22:00, whose CAMBIO becomes CAMBIOFIN.
	    if (d < 0 || (d == 0 && latestTime.compareTo(rs.getTime("HORA")) <= 0)) {
		break;
	    }
	}
	// Cash movements from the day after fecha up to the next count are backed out of CAMBIOFIN.
	// Example: a count of 200 at 10:00 the next day with a 50 cash ticket at 09:00 gives CAMBIOFIN
	// 150.
	XDate fechaFin = shiftDate(fecha, +1);
	applyTicketMovements("CAMBIOFIN", almacen, caja,
			     fechaFin, null, cfechaFin, chaoraFin);
	applyCobrosBalance("CAMBIOFIN", almacen, caja,
			   fechaFin, null, cfechaFin, chaoraFin);
	applyCpvMovements("CAMBIOFIN", almacen, caja,
			  fechaFin, null, cfechaFin, chaoraFin);
    }

    private ResultSet queryNextChanges
	(Integer almacen, Integer caja, XDate fecha)
	throws SQLException
    {
	if (nextChangeStmt == null) {
	    nextChangeStmt = prepare(
		"SELECT FECHA,HORA,CAMBIO,RETIRADO" +
		" FROM CAJASPVA" +
		" WHERE FECHA>? OR FECHA=? AND HORA>?" +
		" ORDER BY ALMACEN,NUMERO,FECHA,HORA" +
		" INDEX ALMACEN=?,NUMERO=?,FECHA>?"
		);
	}
	int pos = 1;
	nextChangeStmt.setObject(pos++, fecha);
	nextChangeStmt.setObject(pos++, fecha);
	// Same-day counts qualify when taken after the day's first tracked activity, not its last; the
	// loop in computeFinalChange decides which one closes the day.
	nextChangeStmt.setObject(pos++, earliestTime);
	nextChangeStmt.setObject(pos++, almacen);
	nextChangeStmt.setObject(pos++, caja);
	nextChangeStmt.setObject(pos++, fecha);
	return  nextChangeStmt.executeQuery();
    }

    //////////////////////////////////////////////////////////////////////

    private void applyTicketMovements
	(String nombre, Integer almacen, Integer caja,
	 XDate fechaIni, XTime horaIni, XDate fechaFin, XTime horaFin)
	throws SQLException
    {
	if (ticketsRangeStmt == null) {
	    // Notes (N), which add no takings in sumTickets, are excluded here as well as type A;
	    // markers bind almacen, caja, start date and end date.
	    ticketsRangeStmt = prepare(
		"SELECT FECHA,HORA,TOTAL,ENTREGADO,BONO,BANTARJETA" +
		" FROM TICKETS" +
		" WHERE TIPO<>'A' AND TIPO<>'N'" +
		" ORDER BY ALMACEN,CAJA,FECHA" +
		" INDEX ALMACEN=?,CAJA=?,FECHA>?,FECHA<?"
		);
	}
	int pos = 1;
	ticketsRangeStmt.setObject(pos++, almacen);
	ticketsRangeStmt.setObject(pos++, caja);
	ticketsRangeStmt.setObject(pos++, fechaIni);
	ticketsRangeStmt.setObject(pos++, fechaFin);

	ResultSet rs = ticketsRangeStmt.executeQuery();
	// Starts from the field's current value so the three apply methods accumulate onto one figure;
	// inicial picks the sign, with cash in adding to CAMBIOINI and subtracting from CAMBIOFIN.
	BigDecimal valor = summaryRow.getBigDecimal(nombre);
	boolean inicial = isInitialField(nombre);
	while (rs.next()) {
	    // The query narrows by date only; hours on the two boundary dates are checked here.
	    if (isOutsideRange(rs, fechaIni, horaIni, fechaFin, horaFin)) {
		continue;
	    } else {
		BigDecimal total = rs.getBigDecimal("TOTAL");
		BigDecimal entregado = rs.getBigDecimal("ENTREGADO");
		BigDecimal bonos = getAmountOrZero(rs, "BONO");
		// Only the cash part counts here. That is the total less vouchers without a card, nothing when a
		// card was used and nothing was handed over, and otherwise ENTREGADO.
		if (rs.getObject("BANTARJETA") == null) {
		    // Toda la venta, salvo el bono, se cobró en efectivo.
		    if (inicial) {
			valor = valor.add(total.subtract(bonos));
		    } else {
			valor = valor.subtract(total.subtract(bonos));
		    }
		} else if (entregado == null || entregado.signum() == 0) {
		    // La venta completa se cobró con tarjeta.
		} else {
		    // Sólo se cobró el "ENTREGADO" en efectivo.
		    if (inicial) {
			valor = valor.add(entregado);
		    } else {
			valor = valor.subtract(entregado);
		    }
		}
	    }
	}
	summaryRow.set(nombre, valor);
    }

    private void applyCobrosBalance
	(String nombre, Integer almacen, Integer caja,
	 XDate fechaIni, XTime horaIni, XDate fechaFin, XTime horaFin)
	throws SQLException
    {
	if (cobrosNoCardStmt == null) {
	    // Only cobros with no card bank are read, since card cobros put no cash in the register.
	    cobrosNoCardStmt = prepare(
		"SELECT FECHA,HORA,C.IMPORTE" +
		" FROM CAJASCOB,COBROS C" +
		" WHERE COBRO=C.CODIGO AND" +
		       " BANTARJETA=NULL" +
		" ORDER BY ALMACEN,NUMERO,FECHA" +
		" INDEX ALMACEN=?,NUMERO=?,FECHA>?,FECHA<?"
		);
	}
	int pos = 1;
	cobrosNoCardStmt.setObject(pos++, almacen);
	cobrosNoCardStmt.setObject(pos++, caja);
	cobrosNoCardStmt.setObject(pos++, fechaIni);
	cobrosNoCardStmt.setObject(pos++, fechaFin);

	ResultSet rs = cobrosNoCardStmt.executeQuery();
	BigDecimal valor = summaryRow.getBigDecimal(nombre);
	boolean inicial = isInitialField(nombre);
	while (rs.next()) {
	    if (isOutsideRange(rs, fechaIni, horaIni, fechaFin, horaFin)) {
		continue;
	    } else {
		if (inicial) {
		    valor = valor.add(rs.getBigDecimal("C.IMPORTE"));
		} else {
		    valor = valor.subtract(rs.getBigDecimal("C.IMPORTE"));
		}
	    }
	}
	summaryRow.set(nombre, valor);
    }

    private void applyCpvMovements
	(String nombre, Integer almacen, Integer caja,
	 XDate fechaIni, XTime horaIni, XDate fechaFin, XTime horaFin)
	throws SQLException
    {
	if (cpvRangeStmt == null) {
	    cpvRangeStmt = prepare(
		"SELECT FECHA,HORA,TIPO,IMPORTE" +
		" FROM CAJASCPV" +
		" ORDER BY ALMACEN,NUMERO,FECHA" +
		" INDEX ALMACEN=?,NUMERO=?,FECHA>?,FECHA<?"
		);
	}
	int pos = 1;
	cpvRangeStmt.setObject(pos++, almacen);
	cpvRangeStmt.setObject(pos++, caja);
	cpvRangeStmt.setObject(pos++, fechaIni);
	cpvRangeStmt.setObject(pos++, fechaFin);

	ResultSet rs = cpvRangeStmt.executeQuery();
	BigDecimal valor = summaryRow.getBigDecimal(nombre);
	boolean inicial = isInitialField(nombre);
	while (rs.next()) {
	    if (isOutsideRange(rs, fechaIni, horaIni, fechaFin, horaFin)) {
		continue;
	    } else {
		BigDecimal importe = rs.getBigDecimal("IMPORTE");
		String tipo = rs.getString("TIPO");

		// C and P move the float in opposite directions, and both flip for CAMBIOFIN because that
		// pass walks back from a later count. Example: for CAMBIOFIN, a 40 P entry the next
		// morning adds 40.
		switch (tipo) {
		case "C":
		    if (inicial) {
			valor = valor.add(importe);
		    } else {
			valor = valor.subtract(importe);
		    }
		    break;

		case "P":
		    if (inicial) {
			valor = valor.subtract(importe);
		    } else {
			valor = valor.add(importe);
		    }
		    break;

		default:
		    // Any other type always throws, as in sumCpv.
		    throw new AssertionError();
		}
	    }
	}
	summaryRow.set(nombre, valor);
    }

    private boolean isInitialField (String fieldName)
    {
	// Any name other than CAMBIOINI is treated as CAMBIOFIN; the assert checks the name only when
	// assertions are enabled.
	boolean r = "CAMBIOINI".equals(fieldName);
	assert r || "CAMBIOFIN".equals(fieldName);
	return r;
    }

    private XDate shiftDate (XDate base, int offset)
    {
	// Example: an offset of -1 on the first of March gives the last day of February, since
	// Calendar.add rolls the month.
	calendar.setTime(base);
	calendar.add(Calendar.DAY_OF_MONTH, offset);
	return new XDate(calendar);
    }

    private boolean isOutsideRange
	(ResultSet rs, XDate fechaIni, XTime horaIni, XDate fechaFin, XTime horaFin)
	throws SQLException
    {
	XDate fecha = (XDate) rs.getObject("FECHA");
	XTime hora = (XTime) rs.getObject("HORA");
	// A null hour leaves its boundary day wholly inside, and rows at exactly horaIni or horaFin
	// count as inside because the comparisons are strict; rows on other dates are never excluded
	// here.
	return
	    (horaIni != null && fechaIni.equals(fecha) && hora.compareTo(horaIni) < 0) ||
	    (horaFin != null && fechaFin.equals(fecha) && hora.compareTo(horaFin) > 0);
    }

    //////////////////////////////////////////////////////////////////////

    @Override
    public SQLRow nextRow()
    {
	// Returns the row on the first call after a computation and null afterwards, so a caller
	// reading until null sees one row.
	boolean ready = resultReady;
	resultReady = false;
	return ready ? summaryRow : null;
    }

    @Override
    public void close()
    {
	// Each statement is nulled after closing so the lazy checks prepare it again if the procedure
	// is reused.
	closeQuietly(albaranStmt);             albaranStmt = null;
	closeQuietly(prevChangeStmt);          prevChangeStmt = null;
	closeQuietly(nextChangeStmt);          nextChangeStmt = null;
	closeQuietly(cobrosStmt);              cobrosStmt = null;
	closeQuietly(cobrosNoCardStmt);        cobrosNoCardStmt = null;
	closeQuietly(cpvStmt);                 cpvStmt = null;
	closeQuietly(cpvRangeStmt);            cpvRangeStmt = null;
	closeQuietly(ticketsStmt);             ticketsStmt = null;
	closeQuietly(ticketsRangeStmt);        ticketsRangeStmt = null;
    }
}
