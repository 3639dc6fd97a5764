package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;

import lib.io.TableOutput;

/**
 * Export with one row per article and raw-material line, written with a fixed column set.
 */
class MaterialBreakdownRows extends RowReader {

	private SQLQuery query;

	final MaterialBreakdownReport report;

	MaterialBreakdownRows (MaterialBreakdownReport report, TableOutput output, Connection con,
		DataRow params) throws IOException
	{
		super (output);
		this.report = report;
		query = report.buildQuery (con, params);
		addColumn ("Artículo"); addColumn ("Nombre");
		addColumn ("M. prima"); addColumn ("Nombre materia prima");
		addColumn ("Cajas");
		addColumn ("Unidades");
		addColumn ("Precio coste"); addColumn ("Importe");
		writeRow (); // Cabecera
	}

	@Override
	public boolean nextRow ()
		throws IOException
	{
		if (!query.hasNext ()) return false;
		BigDecimal units = query.getBigDecimal ("UNIDADES"),
			rawCost = query.getBigDecimal ("MPCOSTE"), amount = null;
		// An amount is computed only when MPCOSTE is present. It is rounded half-up to the row's
		// ESCALAC scale, so 2.5 × 1.333 with ESCALAC 2 gives 3.3325, which becomes 3.33.
		if (rawCost != null) {
			int i = query.getInt ("ESCALAC");
			amount = units.multiply (rawCost).setScale (i, RoundingMode.HALF_UP);
		}
		addValue (query.get ("ARTICULO"));
		addValue (query.get ("NOMBRE"));
		addValue (query.get ("MATPRIMA"));
		addValue (query.get ("MNOMBRE"));
		addValue (query.get ("CAJAS"));
		addValue (units);
		addValue (rawCost);
		addValue (amount);
		writeRow ();
		query.next ();
		return true;
	}
}
