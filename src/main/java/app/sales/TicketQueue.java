/*
 * Runs as a background worker that sends queued tickets per named connection, while callers on
 * other threads register cursors, queue ticket codes and read back errors. Three maps shared under
 * one guard hold, per connection name, the registered QueryCursor2, the last recorded error text
 * and the pending ticket codes in arrival order. run waits for pending work, removes the oldest
 * entry and sends its tickets. A failed send records an error that blocks further queuing for that
 * name until createQuery registers it afresh. If run itself throws, the queue turns inactive with
 * no way back, and every entry point reports that.
 */
package app.sales;

import bd4.jdbc.Procedure;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import lib.util.Guard;
import lib.util.GuardFactory;
import lib.util.IntList;

final class TicketQueue implements Runnable {
	private final Map queries = new HashMap();
	private final Map errors = new HashMap();
	private final Map pending = new LinkedHashMap();
	private final GuardFactory guard = new GuardFactory();
	/**
	 * Cleared only when run ends with a throwable. From then on enqueue ignores work and
	 * createQuery throws.
	 */
	private boolean active = true;
	private Throwable lastError;

	@Override
	public void run() {
		try {
			for (;;) {
				Map.Entry entry = null;
				QueryCursor2 query = null;
				// The guard is held only while work is chosen. A name with a recorded error is
				// discarded and the loop tries again, and an empty queue waits for a signal before
				// it checks again.
				loop: do {
					try (Guard g = guard.acquire()) {
						if (pending.isEmpty())
							g.await();
						else if ((entry = nextPending()) != null) {
							query = (QueryCursor2)queries.get(entry.getKey());
							break loop;
						}
					}
				}
				while (entry == null);
				// Sending happens after the guard is released, so enqueue and getError can proceed
				// while a batch is sent.
				send(query, entry);
			}
		}
		catch (final Throwable t) {
			// Any throwable escaping the loop ends the worker. All state is dropped and the cause
			// is kept for inactiveMessage.
			try (Guard g = guard.acquire()) {
				queries.clear();
				errors.clear();
				pending.clear();
				active = false;
				lastError = t;
			}
		}
	}

	// Saca la primera conexión pendiente; null si tiene un error registrado.
	private Map.Entry nextPending() {
		// Only called with the guard held and pending not empty, so iter.next finds an entry. The
		// entry is removed even when discarded, so tickets queued for a name with an error are
		// dropped.
		final Iterator iter = pending.entrySet().iterator();
		final Map.Entry entry = (Map.Entry)iter.next();
		iter.remove();
		return errors.containsKey(entry.getKey())? null:entry;
	}

	private void send(final QueryCursor2 query, final Map.Entry entry) {
		final String conName = (String)entry.getKey();
		final IntList tickets = (IntList)entry.getValue();
		// A connection is opened per batch, and each ticket is committed as soon as its response
		// arrives, so a rejection leaves the earlier tickets committed.
		try (Connection con = Procedure.openConnection(conName, "DBA")) {
			try (TicketInvoiceSender sender = new TicketInvoiceSender()) {
				con.setAutoCommit(false);
				sender.init(con, query);
				int ticket;
				Iterator iter = tickets.iterator();
				while (iter.hasNext()) {
					ticket = ((Integer)iter.next()).intValue();
					// A null response counts as a rejection. It becomes an exception naming the
					// ticket, which ends this batch.
					if (sender.fetchResponse(Integer.valueOf(ticket)) == null) {
						String s;
						s = describeTicket(con, Integer.valueOf(ticket));
						throw new SQLException("Se ha rechazado " + s + ".");
					}
					con.commit();
				}
			}
		}
		catch (AssertionError|Exception e) {
			// AssertionError is caught as well, so describeTicket's unknown-type case becomes a
			// recorded error instead of stopping the worker.
			recordError(conName, e);
		}
	}

	private String describeTicket(
			final Connection con,
			final Integer ticket) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement("SELECT ANYO,ALMACEN,CAJA,TIPO,NUMERO FROM TICKETS WHERE CODIGO=?")) {
			ResultSet rs;
			ps.setObject(1, ticket);
			rs = ps.executeQuery();
			rs.next();
			final StringBuilder sb = new StringBuilder();
			// Only types T and F are described. For type F with ANYO 7, ALMACEN 1, CAJA 2 and
			// NUMERO 35 the result is "la factura 7-1.2.35".
			switch (rs.getString("TIPO")) {
			case "T":
				sb.append("el ticket ");
				break;
			case "F":
				sb.append("la factura ");
				break;
			default:
				throw new AssertionError();
			}
			sb.append(rs.getObject("ANYO"));
			sb.append('-');
			sb.append(rs.getObject("ALMACEN"));
			sb.append('.');
			sb.append(rs.getObject("CAJA"));
			sb.append('.');
			sb.append(rs.getObject("NUMERO"));
			return sb.toString();
		}
	}

	void recordError(
			final String key,
			final Throwable e) {
		// The stored text is the message (or toString when the message is null), a #StackTrace#
		// marker line and the stack trace, and it is built before the guard is taken.
		String msg = e.getMessage();
		if (msg == null)
			msg = e.toString();
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		pw.println(msg);
		pw.println("#StackTrace#");
		e.printStackTrace(pw);
		msg = sw.toString();
		try (Guard g = guard.acquire()) {
			// Removing the query lets a later createQuery for this name take the
			// first-registration path, which clears the error.
			queries.remove(key);
			pending.remove(key);
			errors.put(key, msg);
		}
	}

	final String getError(final String conName) {
		try (Guard g = guard.acquire()) {
			// While active, null means no error is recorded for the name. Once inactive, every
			// name gets the inactivity message.
			return active? (String)errors.get(conName):inactiveMessage();
		}
	}

	final void enqueue(
			final String conName,
			final Integer ticket,
			final boolean notifyNow) {
		try (Guard g = guard.acquire()) {
			// Tickets for an inactive queue or for a name with an error are dropped without
			// notice. A name missing from pending gets a new list at the end of the arrival order,
			// and a list the worker already took out is not touched.
			if (active && !errors.containsKey(conName)) {
				IntList tickets;
				tickets = (IntList)pending.get(conName);
				if (tickets == null)
					pending.put(conName, tickets = new IntList());
				tickets.add(ticket.intValue());
				// Without notifyNow the ticket waits until the worker next looks at the queue, and
				// the worker is not woken now.
				if (notifyNow)
					g.signal();
			}
		}
	}

	QueryCursor2 createQuery(
			final Procedure con,
			final String conName) throws SQLException {
		try (Guard g = guard.acquire()) {
			QueryCursor2 query;
			if (!active)
				throw new SQLException(inactiveMessage());
			// Si ya existía, se sustituye sin reiniciar errores ni pendientes.
			if (queries.containsKey(conName)) {
				queries.put(conName, new QueryCursor2(con));
				// A null return tells the caller the name was already registered, while the new
				// cursor is stored anyway.
				return null;
			}
			queries.put(conName, query = new QueryCursor2(con));
			// A first registration clears any error and any pending tickets left for the name.
			errors.remove(conName);
			pending.remove(conName);
			return query;
		}
	}

	private String inactiveMessage() {
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		// Always called with the guard held. It appends the cause that stopped run when there is
		// one.
		pw.println("ERROR: el servicio de envío a TicketBAI está inactivo.");
		if (lastError != null) {
			pw.println("#StackTrace#");
			lastError.printStackTrace(pw);
		}
		return sw.toString();
	}

	final QueryCursor2 getQuery(final String conName) {
		try (Guard g = guard.acquire()) {
			return (QueryCursor2)queries.get(conName);
		}
	}
}
