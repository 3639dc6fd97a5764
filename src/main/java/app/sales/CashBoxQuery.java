/*
 * Produces a cash-register audit report as a stream of rows: one header row for a warehouse,
 * register and date (optionally a closing time), then detail rows from up to six movement sources.
 * execute reads the parameters, closes anything left from a previous run, works out where the
 * previous closing ended with loadRegisterInfo, and opens each selected source query starting just
 * after that point. nextRow clears the single shared outputRow and fills it from the first source
 * that still has a row. The order is header, cash payments, collections, tickets, invoices, notes,
 * then delivery notes, and nextRow returns null once all are exhausted. Header totals come from a
 * CashClose or CashRegisterClosing helper, and advance stops each source at the report date and
 * time.
 */
package app.sales;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

public class CashBoxQuery extends bd4.jdbc.Procedure {

    /**
     * registerStatement also tells nextRow whether the header row has already been handled for the
     * current execute.
     */
    private PreparedStatement 
        registerStatement, registerQuery;
    private SQLQuery
        cashPayments, collections,
        ticketsQuery, invoicesQuery, notesQuery, deliveryNotesQuery;
    private CashClose dayMovements;
    private CashRegisterClosing timedMovements;

    /**
     * date and time are the upper bound of the report. lastDate and lastTime, set by
     * loadRegisterInfo, are the lower bound that the source queries start after.
     */
    private Integer warehouse, registerNumber, salesperson;
    private XDate date, lastDate;
    private XTime time, lastTime;
    private String salespersonName, bankName;

    /**
     * The same row object is refilled and returned by every nextRow call. Static initialization
     * runs at class load, so columns is fully populated before any instance builds this row.
     */
    private final SQLRow outputRow = createRow(columns);

    private static final SQLRowType columns = new SQLRowType();
    static {
        columns.add("ALMACEN", Types.CHAR);
        columns.add("CAJA", Types.CHAR);
        columns.add("FECHA", Types.DATE);
        columns.add("CAMBIOINI", Types.DECIMAL);
        columns.add("COBROSEFECTIVO", Types.DECIMAL);
        columns.add("COBROSTARJETA", Types.DECIMAL);
        columns.add("COBROSBONO", Types.DECIMAL);
        columns.add("PAGOSEFECTIVO", Types.DECIMAL);
        columns.add("RETIRADO", Types.DECIMAL);
        columns.add("BANCO", Types.CHAR);
        columns.add("CAMBIOFIN", Types.DECIMAL);
        columns.add("TICKETNUM", Types.INTEGER);
        columns.add("TICKETINI", Types.INTEGER);
        columns.add("TICKETFIN", Types.INTEGER);
        columns.add("TICKETTOT", Types.DECIMAL);
        columns.add("FACTURANUM", Types.INTEGER);
        columns.add("FACTURAINI", Types.INTEGER);
        columns.add("FACTURAFIN", Types.INTEGER);
        columns.add("FACTURATOT", Types.DECIMAL);
        columns.add("NOTANUM", Types.INTEGER);
        columns.add("NOTATOT", Types.DECIMAL);
        columns.add("ALBNUM", Types.INTEGER);
        columns.add("ALBTOT", Types.DECIMAL);
        columns.add("CAJASCPV", Types.CHAR);
        columns.add("CAJASCOB", Types.CHAR);
        columns.add("SUJETO", Types.INTEGER);
        columns.add("NOMBRE", Types.CHAR);
        columns.add("COBRO", Types.DECIMAL);
        columns.add("PAGO", Types.DECIMAL);
        columns.add("EFECTIVO", Types.DECIMAL);
        columns.add("BONO", Types.DECIMAL);
        columns.add("TARJETA", Types.DECIMAL);
        columns.add("TICKET", Types.INTEGER);
        columns.add("FACTURA", Types.INTEGER);
        columns.add("NOTA", Types.INTEGER);
        columns.add("ALBARAN", Types.CHAR);
        columns.add("HORA", Types.TIME);
        columns.add("VENDEDOR", Types.INTEGER);
        columns.add("V.NOMBRE", Types.CHAR);
        columns.add("TOTAL", Types.DECIMAL);
        columns.add("PENDIENTE", Types.DECIMAL);
    }

    /**
     * Parameters in order: warehouse, register number, report date, report time (null for a
     * whole-day report), then six flags selecting payments, collections, tickets, invoices, notes
     * and delivery notes. A null flag throws NullPointerException on unboxing.
     */
    @Override public void execute (XArray p) throws SQLException
    {
        Iterator i = p.iterator();
        warehouse = (Integer)i.next();
        registerNumber = (Integer)i.next();
        date = XDate.get(i.next());
        time = XTime.get(i.next());
        // Resetting first releases the previous run's statements and nulls registerStatement, so
        // the header row is produced again. It also satisfies the asserts in the open methods.
        close();
        loadRegisterInfo();
        if ((Boolean)i.next()) openCashPayments();
        if ((Boolean)i.next()) openCollections();
        if ((Boolean)i.next()) openTickets();
        if ((Boolean)i.next()) openInvoices();
        if ((Boolean)i.next()) openNotes();
        if ((Boolean)i.next()) openDeliveryNotes();
        assert !i.hasNext();
    }

    /**
     * Without a time, the window starts at the report date with no lower time. With a time, the
     * closings are read in descending order. The first row must be exactly the requested date and
     * time, or the method throws. A second row, if present, is the previous closing and becomes
     * the lower bound. For example, rows at 14:00 then 10:00 for a 14:00 report make movements
     * after 10:00 count.
     */
    private void loadRegisterInfo() throws SQLException
    {
        if (time == null) {
            lastDate = date;
            lastTime = null;
            salesperson = null;
            bankName = salespersonName = null;
        } else {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT FECHA,HORA,VENDEDOR,V.NOMBREF,BANCO,B.NOMBREF");
            sql.append(" FROM CAJASPVA,CONTACTOS V,CONTACTOS B");
            // The *= joins are outer joins, so a closing without a bank still matches. BANCO and
            // its name then come back null.
            sql.append(" WHERE 'R'=V.TIPO AND VENDEDOR=V.CODIGO AND 'B'*=B.TIPO AND BANCO*=B.CODIGO");
            sql.append(" ORDER BY ALMACEN DESC,NUMERO DESC,FECHA DESC,HORA DESC");
            sql.append(" INDEX ALMACEN=?,NUMERO=?,FECHA>?,HORA>?");
            registerQuery = prepare(sql.toString());
            int i = 1;
            registerQuery.setObject(i++, warehouse);
            registerQuery.setObject(i++, registerNumber);
            registerQuery.setObject(i++, date);
            registerQuery.setObject(i++, time);
            // At most two rows are read: the requested closing and the one before it.
            registerQuery.setFetchSize(2);
            ResultSet rs = registerQuery.executeQuery();
            if (rs.next() && date.equals(rs.getObject("FECHA")) && time.equals(rs.getObject("HORA"))) {
                salesperson = (Integer)rs.getObject("VENDEDOR");
                salespersonName = rs.getString("V.NOMBREF");
                Object b = rs.getObject("BANCO");
                // Shown as "code : name". It stays null when the closing has no bank.
                bankName = (b == null? null:
                            b + " : " + rs.getObject("B.NOMBREF"));
                if (rs.next()) {
                    lastDate = (XDate)rs.getObject("FECHA");
                    lastTime = (XTime)rs.getObject("HORA");
                } else {
                    lastDate = date;
                    lastTime = null;
                }
            } else {
                throw new SQLException
                    ("No se ha encontrado el arqueo de caja.");
            }
        }
    }

    /**
     * Returns false when there is no CAJASPVH row for the register on the report date. nextRow
     * then goes straight to the detail sources and no header row is emitted.
     */
    private boolean loadRegisterRow() throws SQLException
    {
        // Runs once per open. nextRow calls it only while registerStatement is null, and the
        // statement stays set even when no row is found.
        assert registerStatement == null;
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT A.NOMBRE,C.NOMBRE FROM ");
        sql.append("CAJASPVH,ALMACENES A,CAJASPV C");
        sql.append(" WHERE ALMACEN=? AND NUMERO=? AND FECHA=?");
        sql.append(" AND ALMACEN=A.CODIGO AND ALMACEN=C.ALMACEN AND NUMERO=C.NUMERO");
        registerStatement = prepare(sql.toString());
        int i = 1;
        registerStatement.setObject(i++, warehouse);
        registerStatement.setObject(i++, registerNumber);
        registerStatement.setObject(i++, date);
        ResultSet rs = registerStatement.executeQuery();
        if (!rs.next()) return false;
        outputRow.set("ALMACEN", warehouse + " : " + rs.getObject("A.NOMBRE"));
        outputRow.set("CAJA", registerNumber + " : " + rs.getObject("C.NOMBRE"));
        outputRow.set("FECHA", date);
        outputRow.set("HORA", time);
        outputRow.set("BANCO", bankName);
        outputRow.set("VENDEDOR", salesperson);
        outputRow.set("V.NOMBRE", salespersonName);
        // A null time selects whole-day totals. Otherwise totals are computed up to the given
        // time.
        if (time == null) fillDayMovements();
        else fillTimedMovements();
        return true;
    }

    /**
     * The helper is created and attached once, then reused on later executes. Only the first row
     * it returns is read. Each two-argument set takes the same-named column from that row.
     */
    private void fillDayMovements() throws SQLException
    {
        if (dayMovements == null) {
            dayMovements = new CashClose();
            dayMovements.attach(this);
        }
        dayMovements.computeSummary(warehouse, registerNumber, date);
        SQLRow r = dayMovements.nextRow();
        outputRow.set("CAMBIOINI", r);
        outputRow.set("CAMBIOFIN", r);
        outputRow.set("RETIRADO", r);
        outputRow.set("COBROSEFECTIVO", r);
        outputRow.set("COBROSTARJETA", r);
        outputRow.set("COBROSBONO", r);
        outputRow.set("PAGOSEFECTIVO", r);
        outputRow.set("TICKETNUM", r);
        outputRow.set("TICKETINI", r);
        outputRow.set("TICKETFIN", r);
        outputRow.set("TICKETTOT", r);
        outputRow.set("FACTURANUM", r);
        outputRow.set("FACTURAINI", r);
        outputRow.set("FACTURAFIN", r);
        outputRow.set("FACTURATOT", r);
        outputRow.set("NOTANUM", r);
        outputRow.set("NOTATOT", r);
        outputRow.set("ALBNUM", r);
        outputRow.set("ALBTOT", r);
    }

    /**
     * Same as fillDayMovements, but the helper's totals are computed up to the report time rather
     * than for the whole day.
     */
    private void fillTimedMovements() throws SQLException
    {
        if (timedMovements == null) {
            timedMovements = new CashRegisterClosing();
            timedMovements.attach(this);
        }
        timedMovements.calculateTotals(warehouse, registerNumber, date, time);
        SQLRow r = timedMovements.nextRow();
        outputRow.set("CAMBIOINI", r);
        outputRow.set("CAMBIOFIN", r);
        outputRow.set("RETIRADO", r);
        outputRow.set("COBROSEFECTIVO", r);
        outputRow.set("COBROSTARJETA", r);
        outputRow.set("COBROSBONO", r);
        outputRow.set("PAGOSEFECTIVO", r);
        outputRow.set("TICKETNUM", r);
        outputRow.set("TICKETINI", r);
        outputRow.set("TICKETFIN", r);
        outputRow.set("TICKETTOT", r);
        outputRow.set("FACTURANUM", r);
        outputRow.set("FACTURAINI", r);
        outputRow.set("FACTURAFIN", r);
        outputRow.set("FACTURATOT", r);
        outputRow.set("NOTANUM", r);
        outputRow.set("NOTATOT", r);
        outputRow.set("ALBNUM", r);
        outputRow.set("ALBTOT", r);
    }

    /**
     * Bind order must follow the placeholders in the text: the three in WHERE (lastDate, lastDate,
     * lastTime), then the three in INDEX (warehouse, register, lastDate). The query has no upper
     * bound; advance applies the report date and time.
     */
    private void openCashPayments()
    {
        assert cashPayments == null;
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT FECHA,HORA,CONCOD,X.NOMBREF,OBSERV,TIPO,IMPORTE");
        sql.append(" FROM CAJASCPV,CONTACTOS X");
        sql.append(" WHERE CONTIP*=X.TIPO AND CONCOD*=X.CODIGO");
        sql.append(" AND (FECHA>? OR FECHA=? AND HORA>?)");
        sql.append(" ORDER BY ALMACEN,NUMERO,FECHA");
        sql.append(" INDEX ALMACEN=?,NUMERO=?,FECHA>?");
        cashPayments = createQuery(sql.toString());
        int i = 1;
        cashPayments.set(i++, lastDate);
        cashPayments.set(i++, lastDate);
        cashPayments.set(i++, lastTime);
        cashPayments.set(i++, warehouse);
        cashPayments.set(i++, registerNumber);
        cashPayments.set(i++, lastDate);
        cashPayments.run();
    }

    /**
     * TIPO C fills COBRO and TIPO P fills PAGO. Any other value throws AssertionError even with
     * assertions disabled, and a null TIPO throws NullPointerException.
     */
    private boolean nextCashPayment()
    {
        if (!advance(cashPayments)) return false;
        outputRow.set("FECHA", cashPayments);
        outputRow.set("HORA", cashPayments);
        outputRow.set("CAJASCPV", cashPayments, "OBSERV");
        outputRow.set("SUJETO", cashPayments, "CONCOD");
        outputRow.set("NOMBRE", cashPayments, "X.NOMBREF");
        String t = cashPayments.getString("TIPO");
        if (t.equals("C"))
            outputRow.set("COBRO", cashPayments, "IMPORTE");
        else if (t.equals("P"))
            outputRow.set("PAGO", cashPayments, "IMPORTE");
        else throw new AssertionError();
        // advance only positions on a row without consuming it. Skipping this step would return
        // the same row forever.
        cashPayments.next();
        return true;
    }

    private void openCollections()
    {
        assert collections == null;
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT FECHA,HORA,C.DOCUMENTO,");
        sql.append("C.CLIENTE,X.NOMBREF,BANTARJETA,C.IMPORTE");
        sql.append(" FROM CAJASCOB,COBROS C,CONTACTOS X");
        sql.append(" WHERE COBRO=C.CODIGO AND 'C'=X.TIPO AND C.CLIENTE=X.CODIGO");
        sql.append(" AND (FECHA>? OR FECHA=? AND HORA>?)");
        sql.append(" ORDER BY ALMACEN,NUMERO,FECHA");
        sql.append(" INDEX ALMACEN=?,NUMERO=?,FECHA>?");
        collections = createQuery(sql.toString());
        int i = 1;
        collections.set(i++, lastDate);
        collections.set(i++, lastDate);
        collections.set(i++, lastTime);
        collections.set(i++, warehouse);
        collections.set(i++, registerNumber);
        collections.set(i++, lastDate);
        collections.run();
    }

    /**
     * A null BANTARJETA means the collection was in cash and goes to EFECTIVO. Any card value
     * sends the amount to TARJETA.
     */
    private boolean nextCollection()
    {
        if (!advance(collections)) return false;
        outputRow.set("FECHA", collections);
        outputRow.set("HORA", collections);
        outputRow.set("CAJASCOB", collections, "C.DOCUMENTO");
        outputRow.set("SUJETO", collections, "C.CLIENTE");
        outputRow.set("NOMBRE", collections, "X.NOMBREF");
        if (collections.get("BANTARJETA") == null) 
            outputRow.set("EFECTIVO", collections, "C.IMPORTE");
        else
            outputRow.set("TARJETA", collections, "C.IMPORTE");
        collections.next();
        return true;
    }

    /**
     * Shared by tickets (T), invoices (F) and notes (N). The type is the first placeholder,
     * followed by the same window bounds and register key order as the other sources.
     */
    private SQLQuery openTicketQuery (String tipo)
    {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT FECHA,HORA,NUMERO,CLIENTE,X.NOMBREF");
        sql.append(",VENDEDOR,V.NOMBREF");
        sql.append(",BANTARJETA,TOTAL,ENTREGADO,BONO");
        sql.append(" FROM TICKETS,CONTACTOS X,CONTACTOS V");
        sql.append(" WHERE 'C'=X.TIPO AND CLIENTE=X.CODIGO");
        sql.append(" AND 'R'=V.TIPO AND VENDEDOR=V.CODIGO");
        sql.append(" AND TIPO=?");
        sql.append(" AND (FECHA>? OR FECHA=? AND HORA>?)");
        sql.append(" ORDER BY ALMACEN,CAJA,FECHA");
        sql.append(" INDEX ALMACEN=?,CAJA=?,FECHA>?");
        SQLQuery q = createQuery(sql.toString());
        int i = 1;
        q.set(i++, tipo);
        q.set(i++, lastDate);
        q.set(i++, lastDate);
        q.set(i++, lastTime);
        q.set(i++, warehouse);
        q.set(i++, registerNumber);
        q.set(i++, lastDate);
        q.run();
        return q;
    }

    private void openTickets()
    {
        assert ticketsQuery == null;
        ticketsQuery = openTicketQuery("T");
    }

    /**
     * Null amounts count as zero, and bono is always taken out of the cash or card part. Example:
     * total 50, bono 10. With no card, EFECTIVO is 40. With a card and entregado 0, TARJETA is 40.
     * With a card and entregado 20, EFECTIVO is 20 and TARJETA is 50-(20+10)=20. In every case
     * BONO is 10.
     */
    private boolean nextTicket()
    {
        if (!advance(ticketsQuery)) return false;
        outputRow.set("FECHA", ticketsQuery);
        outputRow.set("HORA", ticketsQuery);
        outputRow.set("TICKET", ticketsQuery, "NUMERO");
        outputRow.set("SUJETO", ticketsQuery, "CLIENTE");
        outputRow.set("NOMBRE", ticketsQuery, "X.NOMBREF");
        outputRow.set("VENDEDOR", ticketsQuery);
        outputRow.set("V.NOMBRE", ticketsQuery, "V.NOMBREF");
        BigDecimal total = ticketAmount("TOTAL");
        BigDecimal entregado = ticketAmount("ENTREGADO");
        BigDecimal bono = ticketAmount("BONO");
        if (ticketsQuery.get("BANTARJETA") == null) {
            setIfNotZero("EFECTIVO", total.subtract(bono));
        } else if (entregado.signum() == 0) {
            setIfNotZero("TARJETA", total.subtract(bono));
        } else {
            setIfNotZero("EFECTIVO", entregado);
            setIfNotZero("TARJETA", total.subtract(entregado.add(bono)));
        }
        setIfNotZero("BONO", bono);
        ticketsQuery.next();
        return true;
    }

    private void setIfNotZero (String field, BigDecimal value)
    {
        // Zero amounts stay null, since nextRow clears the row first.
        if (value.signum() != 0)
            outputRow.set(field, value);
    }

    /**
     * Reads from ticketsQuery only, so it is meant for nextTicket.
     */
    private BigDecimal ticketAmount (String field)
    {
        BigDecimal n = ticketsQuery.getBigDecimal(field);
        return (n == null? Amounts.ZERO: n);
    }

    private void openInvoices()
    {
        assert invoicesQuery == null;
        invoicesQuery = openTicketQuery("F");
    }

    /**
     * Unlike tickets, the whole TOTAL goes to a single column, chosen by whether BANTARJETA is
     * set.
     */
    private boolean nextInvoice()
    {
        if (!advance(invoicesQuery)) return false;
        outputRow.set("FECHA", invoicesQuery);
        outputRow.set("HORA", invoicesQuery);
        outputRow.set("FACTURA", invoicesQuery, "NUMERO");
        outputRow.set("SUJETO", invoicesQuery, "CLIENTE");
        outputRow.set("NOMBRE", invoicesQuery, "X.NOMBREF");
        outputRow.set("VENDEDOR", invoicesQuery);
        outputRow.set("V.NOMBRE", invoicesQuery, "V.NOMBREF");
        if (invoicesQuery.get("BANTARJETA") == null) 
            outputRow.set("EFECTIVO", invoicesQuery, "TOTAL");
        else outputRow.set("TARJETA", invoicesQuery, "TOTAL");
        invoicesQuery.next();
        return true;
    }

    private void openNotes()
    {
        assert notesQuery == null;
        notesQuery = openTicketQuery("N");
    }

    /**
     * PENDIENTE is total minus entregado. For example, 80 and 30 give 50. When entregado is null,
     * the whole total is pending.
     */
    private boolean nextNote()
    {
        if (!advance(notesQuery)) return false;
        BigDecimal 
            total = notesQuery.getBigDecimal("TOTAL"),
            entregado = notesQuery.getBigDecimal("ENTREGADO"),
            pendiente = total;
        if (entregado != null) pendiente =  total.subtract(entregado);
        outputRow.set("FECHA", notesQuery);
        outputRow.set("HORA", notesQuery);
        outputRow.set("NOTA", notesQuery, "NUMERO");
        outputRow.set("SUJETO", notesQuery, "CLIENTE");
        outputRow.set("NOMBRE", notesQuery, "X.NOMBREF");
        outputRow.set("VENDEDOR", notesQuery);
        outputRow.set("V.NOMBRE", notesQuery, "V.NOMBREF");
        outputRow.set("TOTAL", total);
        outputRow.set("PENDIENTE", pendiente);
        notesQuery.next();
        return true;
    }

    /**
     * Same window and bind order as the other sources, joined to the delivery note header for
     * customer and total.
     */
    private void openDeliveryNotes()
    {
        assert deliveryNotesQuery == null;
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT FECHA,HORA,ALBANYO,ALBSERIE,ALBNUMERO,A.CLIENTE,X.NOMBREF");
        sql.append(",VENDEDOR,V.NOMBREF,A.TOTALBARAN");
        sql.append(" FROM CAJASALB,VENALBARANES A,CONTACTOS X,CONTACTOS V");
        sql.append(" WHERE ALBANYO=A.ANYO AND ALBSERIE=A.SERIE AND ALBNUMERO=A.NUMERO");
        sql.append(" AND 'C'=X.TIPO AND A.CLIENTE=X.CODIGO");
        sql.append(" AND 'R'=V.TIPO AND VENDEDOR=V.CODIGO");
        sql.append(" AND (FECHA>? OR FECHA=? AND HORA>?)");
        sql.append(" ORDER BY ALMACEN,NUMERO,FECHA");
        sql.append(" INDEX ALMACEN=?,NUMERO=?,FECHA>?");
        deliveryNotesQuery = createQuery(sql.toString());
        int i = 1;
        deliveryNotesQuery.set(i++, lastDate);
        deliveryNotesQuery.set(i++, lastDate);
        deliveryNotesQuery.set(i++, lastTime);
        deliveryNotesQuery.set(i++, warehouse);
        deliveryNotesQuery.set(i++, registerNumber);
        deliveryNotesQuery.set(i++, lastDate);
        deliveryNotesQuery.run();
    }

    private boolean nextDeliveryNote()
    {
        if (!advance(deliveryNotesQuery)) return false;
        Object 
            anyo = deliveryNotesQuery.get("ALBANYO"),
            serie = deliveryNotesQuery.get("ALBSERIE"),
            numero = deliveryNotesQuery.get("ALBNUMERO");
        outputRow.set("FECHA", deliveryNotesQuery);
        outputRow.set("HORA", deliveryNotesQuery);
        // Shown as year.series.number. For example, 7, B and 15 give "7.B.15".
        outputRow.set("ALBARAN", anyo + "." + serie + "." + numero);
        outputRow.set("SUJETO", deliveryNotesQuery, "A.CLIENTE");
        outputRow.set("NOMBRE", deliveryNotesQuery, "X.NOMBREF");
        outputRow.set("VENDEDOR", deliveryNotesQuery);
        outputRow.set("V.NOMBRE", deliveryNotesQuery, "V.NOMBREF");
        outputRow.set("TOTAL", deliveryNotesQuery, "A.TOTALBARAN");
        deliveryNotesQuery.next();
        return true;
    }

    /**
     * Skips rows on the report date that fall after the report time. It closes the query and stops
     * at the first row past the report date. Sorting is by date but not by time, so later-time
     * rows can come before earlier ones on the same date and must be skipped rather than ending
     * the scan. A null query means the source was not selected.
     */
    private boolean advance (SQLQuery q)
    {
        while (q != null && q.hasNext()) {
            if (isPastDate(q)) {
                q.close();
                return false;
            } else if (isPastTime(q)) {
                q.next();
            } else {
                return true; // Row found
            }
        }
        return false; // No more rows
    }

    // Next row is out of report scope?
    private boolean isPastDate (SQLQuery q)
    {
        XDate fechaQ = q.getDate("FECHA");
        return fechaQ.compareTo(date) > 0;
    }

    // Next row is on the report date but later than the report time?
    private boolean isPastTime (SQLQuery q)
    {
        // A whole-day report has no time bound within the date.
        if (time == null) return false;
        XDate fechaQ = q.getDate("FECHA");
        XTime horaQ = q.getTime("HORA");
        return fechaQ.compareTo(date) == 0 && horaQ.compareTo(time) > 0;
    }

    /**
     * Clearing first stops values from the previous row leaking in. For example, a COBRO from a
     * payment row would otherwise still be set on a following PAGO row. Each source is drained
     * completely before the next one is tried.
     */
    @Override public SQLRow nextRow() throws SQLException
    {
        outputRow.setNulls();
        // Only the first call after execute tries the header, because loadRegisterRow always sets
        // registerStatement.
        if (registerStatement == null && loadRegisterRow()) return outputRow;
        if (nextCashPayment()) return outputRow;
        if (nextCollection()) return outputRow;
        if (nextTicket()) return outputRow;
        if (nextInvoice()) return outputRow;
        if (nextNote()) return outputRow;
        if (nextDeliveryNote()) return outputRow;
        return null;
    }

    /**
     * Releases everything and nulls the statements and queries so execute() can run again.
     */
    @Override public void close()
    {
        closeQuietly(registerStatement);
        registerStatement = null;
        closeQuietly(registerQuery);
        registerQuery = null;
        closeQuietly((AutoCloseable) cashPayments);
        cashPayments = null;
        closeQuietly((AutoCloseable) collections);
        collections = null;
        closeQuietly((AutoCloseable) ticketsQuery);
        ticketsQuery = null;
        closeQuietly((AutoCloseable) invoicesQuery);
        invoicesQuery = null;
        closeQuietly((AutoCloseable) notesQuery);
        notesQuery = null;
        closeQuietly((AutoCloseable) deliveryNotesQuery);
        deliveryNotesQuery = null;
        // The movement helpers are closed but kept, so the fill methods reuse the same attached
        // instances on the next execute.
        closeQuietly(dayMovements);
        closeQuietly(timedMovements);
    }
}
