/*
 * Streams the sales listing as rows of cells. The constructor runs the shared query and writes a
 * header row; each nextRow call then writes one query row and advances. Store and register are
 * separate cells, cash is net of cash paid out, and the flags become X or an empty cell.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;

import lib.io.OutputChannel;

class SalesReportExport extends RowReader
{
	private SQLQuery query;
	final SalesReportDefinition owner;

	SalesReportExport(SalesReportDefinition owner, OutputChannel w, Connection con,DataRow params)
		throws IOException
	{
		super(w);
		this.owner = owner;
		query = owner.buildQuery(con,params);
		addCell("Almacén");
		addCell("Caja");
		addCell("Fecha");
		addCell("Tickets");
		addCell("Facturas");
		addCell("Albaranes");
		addCell("Bono");
		addCell("Efectivo");
		addCell("Tarjeta");
		addCell("Varios");
		addCell("Cobros");
		endRow();
	}

	/**
	 * Writes one row and advances the query. Returns false once the rows are used up; the query is
	 * closed then, or when writing a row fails.
	 */
	@Override
	public boolean nextRow() throws IOException
	{
		// more stays false if writeRow throws, so the finally block also closes the query on that
		// path.
		boolean more = false;
		try
		{
			more = writeRow();
		}
		finally
		{
			if (!more)
				query.close();
		}
		return more;
	}

	private boolean writeRow() throws IOException
	{
		// Returns false without writing anything when no rows remain; nextRow then closes the
		// query.
		if (!query.hasNext())
			return false;
		// Net cash is computed as in the printed register listing, e.g. 150.00 collected minus
		// 20.00 paid gives 130.00.
		BigDecimal cobrosEfectivo = query.getBigDecimal("S.COBROSEFECTIVO").subtract(query.getBigDecimal("S.PAGOSEFECTIVO"));
		addCell(query.get("ALMACEN"));
		addCell(query.get("NUMERO"));
		addCell(query.get("FECHA"));
		addCell(query.getBigDecimal("S.TICKETTOT"));
		addCell(query.getBigDecimal("S.FACTURATOT"));
		addCell(query.getBigDecimal("S.ALBTOT"));
		addCell(query.getBigDecimal("S.COBROSBONO"));
		addCell(cobrosEfectivo);
		addCell(query.getBigDecimal("S.COBROSTARJETA"));
		addCell(query.getBoolean("S.CAJASCPV") ? "X":null);
		addCell(query.getBoolean("S.CAJASCOB") ? "X":null);
		endRow();
		// Advancing after endRow makes the next call start at the following row.
		query.next();
		return true;
	}
}
