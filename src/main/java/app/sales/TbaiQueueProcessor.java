/*
 * Reports the TBAITPV queue state and drives the sending of pending tickets for the current
 * session. refreshStatus counts pending rows, locks TICKETS and TBAITPV, and asks the shared
 * TicketQueue for a query cursor. When one exists, it sends every pending ticket through a fresh
 * TicketInvoiceSender. Failures are recorded in the queue service rather than thrown, and the
 * pending count and error text are published as one row through nextRow. The static service is
 * shared by all instances and is also reached through markSent and requestFor.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import lib.util.Registry;
import lib.util.XArray;

public class TbaiQueueProcessor extends Procedure
{
	private PreparedStatement pendingStmt;
	private TicketInvoiceSender invoiceProcessor;
	/**
	 * Created and registered with Registry once, when the class is initialized.
	 */
	private static final TicketQueue service = createService();
	private boolean statusChanged;
	private final SQLRow queueRow = createRow(rowType);
	private static final SQLRowType rowType = new SQLRowType();
	
	static
	{
		rowType.add("PENDIENTE",Types.INTEGER);
		rowType.add("ERROR",Types.CHAR);
	}
	
	@Override
	public void execute(XArray parms) throws SQLException
	{
		assert parms == null || parms.isEmpty();
		refreshStatus();
	}
	
	public void refreshStatus() throws SQLException
	{
		// Counted before sending, so the row reports the queue as it was at the start of this
		// call.
		int numPendientes = countPending();
		String session = sessionId();
		String error = service.getError(session);
		
		processTicket(session);
		
		// An error already present is kept; otherwise one recorded while processing is picked up.
		if (error == null)
			error = service.getError(session);
		
		queueRow.set("PENDIENTE",numPendientes);
		queueRow.set("ERROR",error);
		statusChanged = true;
	}
	
	private int countPending() throws SQLException
	{
		int numPendientes = 0;
		ResultSet rset = queryPending();
		
		while (rset.next())
			numPendientes++;
		
		return numPendientes;
	}
	
	private void processTicket(String session) throws SQLException
	{
		try
		{
			lockTable("TICKETS");
			lockTable("TBAITPV");
			QueryCursor tbaiTpvQuery = service.createQuery(this, session);
			
			if (tbaiTpvQuery != null)
				sendInvoice(tbaiTpvQuery);
		}
		catch (AssertionError | Exception e)
		{
			service.recordError(session, e);
		}
		finally
		{
			// The commit runs whether sending succeeded or failed.
			commit();
		}
	}
	
	// Sends the pending tickets oldest first; only the last one commits.
	private void sendInvoice(QueryCursor tbaiTpvQuery) throws SQLException
	{
		// Each send pass uses a new sender bound to the current cursor.
		closeQuietly(invoiceProcessor);
		invoiceProcessor = new TicketInvoiceSender();
		invoiceProcessor.bind(this,tbaiTpvQuery);
		
		ResultSet rset = queryPending();
		lib.util.IntList cursor = new lib.util.IntList();
		
		while (rset.next())
			cursor.add(((Integer)rset.getObject("CODIGO")).intValue());
		
		if (!cursor.isEmpty())
		{
			// Rows come in descending CODIGO order; with codes 9, 7, 4 this sends 4 and 7 without
			// committing, then 9 with commit.
			for (int i = cursor.size()-1; i >= 1; i--)
				invoiceProcessor.send(cursor.get(i),false);
			
			invoiceProcessor.send(cursor.get(0),true);
		}
	}
	
	private void lockTable(String table) throws SQLException
	{
		try (Statement st = createStatement())
		{
			st.executeUpdate("LOCK TABLE " + table + " IN EXCLUSIVE MODE");
		}
	}
	
	private ResultSet queryPending() throws SQLException
	{
		if (pendingStmt == null)
			pendingStmt = prepare(
				"SELECT CODIGO FROM TBAITPV "+
				"WHERE TBAI=NULL OR XMLRES=NULL "+
				"ORDER BY CODIGO DESC");
		
		return pendingStmt.executeQuery();
	}
	
	@Override
	public SQLRow nextRow()
	{
		boolean sendStatus = statusChanged;
		statusChanged = false;
		return sendStatus ? queueRow : null;
	}
	
	@Override
	public void close()
	{
		closeQuietly(pendingStmt);
		pendingStmt = null;
		closeQuietly(invoiceProcessor);
	}
	
	private static TicketQueue createService()
	{
		TicketQueue source = new TicketQueue();
		Registry.register(source);
		return source;
	}
	
	public static void markSent(String session, Integer codigo, boolean commit)
	{
		service.enqueue(session, codigo, commit);
	}
	
	public static QueryCursor requestFor(Procedure s)
	{
		QueryCursor result = service.getQuery(s.sessionId());
		// With nothing queued for the session, a new QueryCursor2 on the procedure is returned.
		return result == null ? new QueryCursor2(s) : result;
	}
}
