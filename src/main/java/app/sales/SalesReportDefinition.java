/*
 * Defines the point-of-sale sales report. The constructor creates its parameter window. Printing
 * goes through SalesByRegisterReport and export through SalesReportExport, and both read rows from
 * the query built here. buildQuery selects each register day from CAJASPVH together with the
 * totals from CAJASPVH_SELECT. It then appends an INDEX clause whose conditions depend on which
 * parameters are set, binding the values in the order they were appended.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;

import lib.io.OutputChannel;

/**
 * Listado de las ventas de punto de venta.
 */
public class SalesReportDefinition extends ReportJob
{
	public SalesReportDefinition(AppContext2 context)
	{
		super(context,"Listado de ventas de TPV");
		// The window is created for its constructor's effects; no reference to it is kept here.
		new SalesReportParams(this);
	}

	@Override
	public ReportSection2 createPrintable(Rectangle rect, Connection con, DataRow params)
	{
		return new SalesByRegisterReport(this,rect,con,params);
	}

	@Override
	public RowReader createStreamWriter(OutputChannel w,Connection con, DataRow params)
		throws IOException
	{
		return new SalesReportExport(this,w,con,params);
	}

	SQLQuery buildQuery(Connection con,DataRow params)
	{
		StringBuilder sql = new StringBuilder();
		ArrayList<Object> args = new ArrayList<Object>();
		sql.append("SELECT ");
		sql.append("ALMACEN,NUMERO,FECHA,");
		sql.append("S.COBROSEFECTIVO,S.COBROSBONO,S.COBROSTARJETA,");
		sql.append("S.PAGOSEFECTIVO,S.TICKETTOT,S.FACTURATOT,");
		sql.append("S.ALBTOT,S.CAJASCPV,S.CAJASCOB ");
		sql.append("FROM CAJASPVH,CAJASPVH_SELECT (ALMACEN,NUMERO,FECHA) S ");
		sql.append("ORDER BY ALMACEN,NUMERO,FECHA");
		// Without a store, only the date bounds filter the rows. With a store, the dates apply
		// only when a register is also chosen.
		if (params.isNull("ALMACEN"))
		{
			if (!params.isNull("FECHAINI"))
			{
				sql.append(" INDEX FECHA>?");
				// Dates are bound as their string form, while store and register values are bound
				// as they are.
				args.add(String.valueOf(params.getValue("FECHAINI")));
			}
			if (!params.isNull("FECHAFIN"))
			{
				// Opens the INDEX clause if no start date did, otherwise adds a comma; e.g. both
				// dates give " INDEX FECHA>?,FECHA<?" with two arguments.
				sql.append(params.isNull("FECHAINI") ? " INDEX ":",");
				sql.append("FECHA<?");
				args.add(String.valueOf(params.getValue("FECHAFIN")));
			}
		}
		else
		{
			sql.append(" INDEX ALMACEN=?");
			args.add(params.getValue("ALMACEN"));
			if (!params.isNull("CAJA"))
			{
				sql.append(",NUMERO=?");
				args.add(params.getValue("CAJA"));
				if (!params.isNull("FECHAINI"))
				{
					sql.append(",FECHA>?");
					args.add(String.valueOf(params.getValue("FECHAINI")));
				}
				if (!params.isNull("FECHAFIN"))
				{
					sql.append(",FECHA<?");
					args.add(String.valueOf(params.getValue("FECHAFIN")));
				}
			}
		}
		SQLQuery query = new SQLQuery(con,sql.toString());
		// Placeholders are numbered from 1 in the order args was filled, which matches the order
		// of the ? marks in the text.
		int i = 1;
		for (Object arg : args)
			query.set(i++, arg);
		query.run();
		return query;
	}
}
