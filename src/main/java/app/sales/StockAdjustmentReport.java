/*
 * Report job for stock adjustments. It holds the management settings and a type filter, opens the
 * parameter window, and builds one SQL query. Both the printable page and the row writer consume
 * that query. Optional columns and joins follow the parameters, and placeholders are bound in the
 * order their clauses appear in the text.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;

import lib.io.OutputChannel;
import lib.util.XArray;

public class StockAdjustmentReport extends ReportJob {

	ManagementParams config;
	TypeFilter typeFilter;

	public StockAdjustmentReport (AppContext2 aco, ManagementParams config)
	{
		super (aco, "Listado de ajustes de almacén");
		this.config = config;
		typeFilter = new TypeFilter (aco);
		typeFilter.setTypeCount (8);
		typeFilter.setTable ("TIPOSART");
		new StockAdjustmentParams (this);
	}

	@Override
	public ReportSection2 createPrintable (Rectangle pageFormat,
		Connection con, DataRow params)
	{
		return new StockAdjustmentPage (this, pageFormat, con, params);
	}

	@Override
	public RowReader createStreamWriter (OutputChannel output, Connection con, DataRow params)
		throws IOException
	{
		return new StockAdjustmentRows (this, output, con, params);
	}

	SQLQuery buildQuery (Connection con, DataRow params)
	{
		Integer warehouse = params.getInteger ("ALMACEN");
		boolean valorar = params.getBoolean ("VALORAR");
		StringBuilder s = new StringBuilder ();
		s.append ("SELECT TIPO,T.NOMBRE,ARTICULO,");
		s.append ("A.NOMBRE,A.UNICAJA,A.FAMILIA,FECHA,UNIDADES,CAJAS");
		// Without a fixed warehouse, the query joins ALMACENES and returns each row's warehouse
		// code and name. With one, that number is written straight into the WHERE clause.
		if (warehouse == null) s.append (",ALMACEN,M.NOMBRE");
		if (valorar) s.append (",PCOSTE");
		if (params.getBoolean ("OBSERV")) s.append (",OBSERV");
		s.append (" FROM AJUSLIN,AJUSTIPOS T,ARTICULOS A");
		if (warehouse == null) s.append (",ALMACENES M");
		// Type filtering adds a table function whose two placeholders come first in the statement,
		// so they are bound before every other value.
		if (typeFilter.getSelection () != null)
			s.append (",TIPOS_COMPROBAR ('ARTTIPOS','ARTICULO',ARTICULO,?,?)");
		if (valorar) s.append (",ARTICULO_PCOSTE (ARTICULO,ARTSERIE,FECHA) PCOSTE");
		s.append (" WHERE TIPO=T.CODIGO AND ARTICULO=A.CODIGO");
		s.append (" AND ALMACEN=" + (warehouse == null ? "M.CODIGO" : warehouse));
		// Holds the remaining placeholder values in statement order: family, dates, then the type
		// and article bounds.
		ArrayList<String> values = new ArrayList<> ();
		if (!params.isNull ("FAMILIA")) {
			s.append (" AND A.FAMILIA=?");
			values.add (params.getString ("FAMILIA"));
		}
		if (!params.isNull ("FECHAINI")) {
			s.append (" AND FECHA>=?");
			values.add (params.getString ("FECHAINI"));
		}
		if (!params.isNull ("FECHAFIN")) {
			s.append (" AND FECHA<=?");
			values.add (params.getString ("FECHAFIN"));
		}
		if (typeFilter.getSelection () != null) s.append (" AND TIPOS_COMPROBAR");
		// The page relies on this ordering by type, article and date to nest article subtotals
		// inside type totals.
		s.append (" ORDER BY TIPO,ARTICULO,FECHA");
		// Type and article-range conditions go into an INDEX clause after ORDER BY, separated by
		// commas; for example, with a type and a start article set, the text ends " INDEX
		// TIPO=?,ARTICULO>?". Their values were queued after the dates, which matches where they
		// appear in the text.
		XArray conditions = new XArray ();
		if (!params.isNull ("TIPO")) {
			conditions.add ("TIPO=?");
			values.add (params.getString ("TIPO"));
		}
		if (!params.isNull ("ARTINI")) {
			conditions.add ("ARTICULO>?");
			values.add (params.getString ("ARTINI"));
		}
		if (!params.isNull ("ARTFIN")) {
			conditions.add ("ARTICULO<?");
			values.add (params.getString ("ARTFIN"));
		}
		for (int i = 0; i < conditions.size (); i++) {
			if (i == 0) s.append (" INDEX ");
			else s.append (',');
			s.append (conditions.get (i));
		}
		SQLQuery query = new SQLQuery (con, s.toString ());
		// For example, with a type filter and a family set, positions 1 and 2 take the mode and
		// selection, and position 3 takes the family.
		int n = 1;
		if (typeFilter.getSelection () != null) {
			query.set (n++, typeFilter.getMode ());
			query.set (n++, typeFilter.getSelection ());
		}
		for (String value : values) query.set (n++, value);
		query.run ();
		return query;
	}

	final boolean isValorarEnabled ()
	{
		// Valuation depends on the owner holding this permission.
		return getOwner ().hasPermission ("VALORAR_INF_COMPRAS");
	}
}
