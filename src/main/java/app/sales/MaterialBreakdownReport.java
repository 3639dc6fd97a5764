/*
 * Report job for article material breakdowns. It creates the type filter and then the parameter
 * window. It passes the chosen parameters to a printable page, a default title page or a row
 * stream writer, and the row writer takes its rows from buildQuery.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.io.OutputChannel;

public class MaterialBreakdownReport extends ReportJob {

	TypeFilter typeFilter;

	public MaterialBreakdownReport (AppContext2 aco)
	{
		super (aco, "Listado de desgloses");
		typeFilter = new TypeFilter (aco);
		typeFilter.setTypeCount (7);
		typeFilter.setTable ("TIPOSART");
		new MaterialBreakdownParams (this);
	}

	@Override
	public ReportSection2 createPrintable (Rectangle pageFormat,
		Connection con, DataRow params)
	{
		return new ArticleBreakdownPage (this, pageFormat, con, params);
	}

	@Override
	public ReportSection2 createDefaultPage (Rectangle pageFormat,
		Connection con, DataRow params)
	{
		// The title suffix follows the NIVEL code from the level combo; for example, "U" gives
		// "Listado de desgloses - último nivel". Any code other than P, M or U raises
		// AssertionError.
		String s = getTitle () + " - ";
		switch (params.getString ("NIVEL")) {
		case "P": s += "primer nivel"; break;
		case "M": s += "multinivel"; break;
		case "U": s += "último nivel"; break;
		default: throw new AssertionError ();
		}
		return new DefaultPage (pageFormat, getOwnerName (), s);
	}

	@Override
	public RowReader createStreamWriter (OutputChannel output, Connection con, DataRow params)
		throws IOException
	{
		return new MaterialBreakdownRows (this, output, con, params);
	}

	SQLQuery buildQuery (Connection con, DataRow params)
	{
		// The stored procedure takes seven positional arguments in this order: article, family,
		// raw material, level, valuation flag, then the type filter's mode and selection. i counts
		// positions from 1. The query is already run when it is returned, so callers can read rows
		// at once.
		SQLQuery query = new SQLQuery (con, "CALL INF_ARTICDESGL (?,?,?,?,?,?,?)");
		int i = 1;
		query.set (i++, params.getString ("ARTICULO"));
		query.set (i++, params.getString ("FAMILIA"));
		query.set (i++, params.getString ("MATPRIMA"));
		query.set (i++, params.getString ("NIVEL"));
		query.set (i++, params.getBoolean ("VALORAR"));
		query.set (i++, typeFilter.getMode ());
		query.set (i++, typeFilter.getSelection ());
		query.run ();
		return query;
	}
}
