/*
 * Writes the stock-adjustment query out as plain rows, one per record, with no totals. The header
 * and each row include warehouse, cost and observation cells only under the parameter tests
 * buildQuery uses to select those columns, so the cells stay in line with the header.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;

import lib.io.OutputChannel;

class StockAdjustmentRows extends RowReader {

	private SQLQuery query;
	private boolean showWarehouse, showCost, showObservations;

	final StockAdjustmentReport report;

	StockAdjustmentRows (StockAdjustmentReport report, OutputChannel output, Connection con,
		DataRow params) throws IOException
	{
		super (output);
		this.report = report;
		query = report.buildQuery (con, params);
		showWarehouse = params.isNull ("ALMACEN");
		showCost = params.getBoolean ("VALORAR");
		showObservations = params.getBoolean ("OBSERV");
		addCell("Ajuste"); addCell("Nombre ajuste");
		addCell("Artículo"); addCell("Nombre artículo");
		addCell("Fecha");
		if (showWarehouse) {
			addCell("Almacén"); addCell("Nombre almacén");
		}
		addCell("Cajas");
		addCell("Unidades");
		if (showCost) addCell("Coste");
		if (showObservations) addCell("Observaciones");
		endRow(); // Cabecera
	}

	@Override
	public boolean nextRow ()
		throws IOException
	{
		// Boxes are computed with the same BoxCalculator call the printed page uses. Cost is units
		// times PCOSTE, rounded half-up to two places.
		if (!query.hasNext ()) return false;
		BigDecimal boxSize = query.getBigDecimal ("A.UNICAJA"),
			units = query.getBigDecimal ("UNIDADES");
		Integer boxes = (Integer) query.get ("CAJAS");
		addCell(query.get ("TIPO"));
		addCell(query.get ("T.NOMBRE"));
		addCell(query.get ("ARTICULO"));
		addCell(query.get ("A.NOMBRE"));
		addCell(query.get ("FECHA"));
		if (showWarehouse) {
			addCell(query.get ("ALMACEN"));
			addCell(query.get ("M.NOMBRE"));
		}
		addCell(BoxCalculator.computeBoxes (units, boxSize, boxes));
		addCell(units);
		if (showCost) {
			addCell(units.multiply (query.getBigDecimal ("PCOSTE"))
				.setScale (2, RoundingMode.HALF_UP));
		}
		if (showObservations) addCell(query.get ("OBSERV"));
		endRow();
		// The query advances only after the row is written, so the next call reads the following
		// record.
		query.next ();
		return true;
	}
}
