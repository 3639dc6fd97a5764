/*
 * Sets up the kitchen ticket print job, which runs unthreaded. createRunner reads the ticket
 * format selected by info's FORMATO, covering texts, flags, page size, margins, logo and
 * letterhead, into a DataRow. It sets the output mode from that row and builds a TicketReport
 * sized from the stored page values. The lookup runs inside a setParameter callback, and its
 * checked exceptions pass through rethrow unchanged.
 */
package app.sales;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

/**
 * Impresión de comandas para cocina.
 */

public class KitchenOrderPrint extends ReportJob
{
	/**
	 * Handed to TicketReport, which uses it to build the quantity format.
	 */
	ManagementParams printer;

	public KitchenOrderPrint(AppContext2 context, ManagementParams printer)
	{
		super(context, "Impresión de comandas");
		this.printer = printer;
		setThreaded(false);
		resetMargins();
	}

	@Override
	public ReportSection2 createDefaultPage(Rectangle printableArea, Connection connection, DataRow info)
	{
		// No default section is built; this job's sections come from TicketReport.
		return null;
	}

	@Override
	public JobRunner createRunner(DataRow info)
	throws ValidationException, EOFException,
		FileNotFoundException, InterruptedIOException, SocketException
	{
		DataRow ticketData = new DataRow();

		setParameter(() ->
		{
			try
			{
				/*** Datos del formato ***/

				try (PreparedStatement cmd = getOwner().getConnection().prepareStatement(

					"SELECT NOTA,PRECIO,VENDEDOR,MESA,TOTAL,XCAJA,XARTICULO,"+
					"XPRECIO,XVENDEDOR,XMESA,FFECHA,COMADECIMAL,PIE,IMPRESORA,"+
					"PAGANCHURA,PAGALTURA,PAGMARSUP,PAGMARIZQ,PAGMARINF,"+
					"PAGMARDER,L.IMAGEN,M.MEMBRETN,M.MEMBRETR "+
					"FROM FORTICKETS,LOGOTIPOS L,MEMBRETES M "+
					"WHERE CODIGO=? AND LOGOTIPO=L.CODIGO AND MEMBRETE=M.CODIGO"))
				{
					cmd.setObject(1, info.getValue("FORMATO"));

					ResultSet rs = cmd.executeQuery();
					// Only the first matching format row is read.
					rs.next();

					ResultSetMetaData rsmd = rs.getMetaData();
					int columns = rsmd.getColumnCount();

					// Column names are added first so each value can then be set at the same
					// 1-based position.
					for (int c = 1; c <= columns; c++)
						ticketData.addColumn(rsmd.getColumnName(c));

					for (int c = 1; c <= columns; c++)
						ticketData.set(c, rs.getObject(c));
				}
			}
			catch (Throwable e)
			{
				throw rethrow(e);
			}
		});

		// The format's IMPRESORA value selects the output mode.
		setMode(ticketData.getString("IMPRESORA"));

		return new TicketReport(this, info,
			new Dimension(

				FontFactory.toPoints(ticketData.getInteger("PAGANCHURA")),
				FontFactory.toPoints(ticketData.getInteger("PAGALTURA"))),

			new Insets(

				FontFactory.toPoints(ticketData.getInteger("PAGMARSUP")),
				FontFactory.toPoints(ticketData.getInteger("PAGMARIZQ")),
				FontFactory.toPoints(ticketData.getInteger("PAGMARINF")),
				FontFactory.toPoints(ticketData.getInteger("PAGMARDER"))),

			ticketData);
	}

	// Relanza la excepción sin necesidad de declararla.

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast to T is unchecked, so the original throwable is thrown unchanged while the
		// compiler treats it as T; the RuntimeException return type lets callers write "throw
		// rethrow(e)".
		throw (T)thrown;
	}
}
