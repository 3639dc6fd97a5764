package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;

import lib.io.TableOutput;

/**
 * Export with one row per adjustment line. The header is written in the constructor.
 */
class StockAdjustmentRows extends RowReader {

	private SQLQuery query;
	private boolean showWarehouse, showCost, showObservations;

	final StockAdjustmentReport report;

	StockAdjustmentRows (StockAdjustmentReport report, TableOutput output, Connection con,
		DataRow params) throws IOException
	{
		super (output);
		this.report = report;
		query = report.buildQuery (con, params);
		// Columns added here must follow the same order and conditions as the addValue calls in
		// nextRow. Warehouse columns appear only when no warehouse was chosen, which is the only
		// case where buildQuery selects them.
		showWarehouse = params.isNull ("ALMACEN");
		showCost = params.getBoolean ("VALORAR");
		showObservations = params.getBoolean ("OBSERV");
		addColumn ("Ajuste"); addColumn ("Nombre ajuste");
		addColumn ("Artículo"); addColumn ("Nombre artículo");
		addColumn ("Fecha");
		if (showWarehouse) {
			addColumn ("Almacén"); addColumn ("Nombre almacén");
		}
		addColumn ("Cajas");
		addColumn ("Unidades");
		if (showCost) addColumn ("Coste");
		if (showObservations) addColumn ("Observaciones");
		writeRow (); // Cabecera
	}

	@Override
	public boolean nextRow ()
		throws IOException
	{
		if (!query.hasNext ()) return false;
		BigDecimal boxSize = query.getBigDecimal ("A.UNICAJA"),
			units = query.getBigDecimal ("UNIDADES");
		Integer boxes = (Integer) query.get ("CAJAS");
		addValue (query.get ("TIPO"));
		addValue (query.get ("T.NOMBRE"));
		addValue (query.get ("ARTICULO"));
		addValue (query.get ("A.NOMBRE"));
		addValue (query.get ("FECHA"));
		if (showWarehouse) {
			addValue (query.get ("ALMACEN"));
			addValue (query.get ("M.NOMBRE"));
		}
		addValue (BoxCalculator.calculateBoxes (units, boxSize, boxes));
		addValue (units);
		if (showCost) {
			// Units times PCOSTE, rounded half-up to 2 decimals. For example, 3 × 1.235 = 3.705,
			// which becomes 3.71.
			addValue (units.multiply (query.getBigDecimal ("PCOSTE"))
				.setScale (2, RoundingMode.HALF_UP));
		}
		if (showObservations) addValue (query.get ("OBSERV"));
		writeRow ();
		// The query is advanced only after the current row is written.
		query.next ();
		return true;
	}
}
