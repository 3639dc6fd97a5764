/*
 * Writes the breakdown query out as a table: a header row first, then one row per result. The
 * amount is units times raw-material cost.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;

import lib.io.OutputChannel;

class MaterialBreakdownRows extends RowReader {

	private SQLQuery query;

	final MaterialBreakdownReport report;

	MaterialBreakdownRows (MaterialBreakdownReport report, OutputChannel output, Connection con,
		DataRow params) throws IOException
	{
		super (output);
		this.report = report;
		query = report.buildQuery (con, params);
		addCell("Artículo"); addCell("Nombre");
		addCell("M. prima"); addCell("Nombre materia prima");
		addCell("Cajas");
		addCell("Unidades");
		addCell("Precio coste"); addCell("Importe");
		endRow(); // Cabecera
	}

	@Override
	public boolean nextRow ()
		throws IOException
	{
		// query.next is called only after the current row is written, so hasNext here tests the
		// record that is about to be written.
		if (!query.hasNext ()) return false;
		BigDecimal units = query.getBigDecimal ("UNIDADES"),
			rawCost = query.getBigDecimal ("MPCOSTE"), amount = null;
		// With no raw-material cost the amount cell stays empty. Otherwise the amount is rounded
		// half-up to the scale in ESCALAC; for example, 3 units at 1.255 with scale 2 gives 3.765,
		// which rounds to 3.77.
		if (rawCost != null) {
			int i = query.getInt ("ESCALAC");
			amount = units.multiply (rawCost).setScale (i, RoundingMode.HALF_UP);
		}
		addCell(query.get ("ARTICULO"));
		addCell(query.get ("NOMBRE"));
		addCell(query.get ("MATPRIMA"));
		addCell(query.get ("MNOMBRE"));
		addCell(query.get ("CAJAS"));
		addCell(units);
		addCell(rawCost);
		addCell(amount);
		endRow();
		query.next ();
		return true;
	}
}
