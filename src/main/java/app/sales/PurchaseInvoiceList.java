/*
 * Purchase invoice listing job: it sets up a six-type filter over TIPOSPRO and a setup object
 * bound to this job, and creates the printed section or the stream export on request. buildQuery
 * runs INF_COMFACTURAS with the date range, supplier, breakdown flag, ordering and type filter
 * from the request and returns the query already run.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.io.OutputChannel;

/**
 * Listado de facturas de compra.
 */

public class PurchaseInvoiceList extends ReportJob
{
	AccountingParams reportSource;
	TypeFilter typeFilter;

	public PurchaseInvoiceList(AppContext2 context, AccountingParams params)
	{
		super(context, "Compras - Listado de facturas");
		reportSource = params;
		(typeFilter = new TypeFilter(context)).setTypeCount(6);
		typeFilter.setTable("TIPOSPRO");
		// Built only for its effect on this job; the reference is not kept.
		new PurchaseInvoiceListSetup(this);
	}

	@Override
	public ReportSection2 createPrintable(
		Rectangle printableArea, Connection connection, DataRow info)
	{
		return new PurchaseInvoiceSection(this,
			printableArea, connection, info);
	}

	@Override
	public RowReader createStreamWriter(
		OutputChannel output, Connection connection, DataRow info)
	throws IOException
	{
		return new PurchaseInvoiceExport(this,
			output, connection, info);
	}

	SQLQuery buildQuery(Connection connection, DataRow info)
	{
		SQLQuery query = new SQLQuery(connection,
			"CALL INF_COMFACTURAS (?,?,?,?,?,?,?)");

		int p = 1;

		// Bound in the procedure's positional order; the type filter supplies the last two values.
		query.set(p++, info.getValue("FECHAINI"));
		query.set(p++, info.getValue("FECHAFIN"));
		query.set(p++, info.getValue("PROVEEDOR"));
		query.set(p++, info.getValue("DESGLOSAR"));
		query.set(p++, info.getValue("ORDEN"));
		query.set(p++, typeFilter.getCodes());
		query.set(p++, typeFilter.getMode());
		query.run();

		return query;
	}
}
