/*
 * Streams the movement listing to an output channel, one row per call. The constructor runs the
 * report query and writes one heading row, and each nextRow call writes one data row and returns
 * false once the result is used up. DETALLAR chooses between two row shapes. Detailed rows have
 * one line per movement, with the article taken from the article row before it. Summary rows give
 * opening stock, a boxes and units pair for each movement type, and current stock.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

import lib.io.OutputChannel;

class MovementListWriter extends RowReader {

	private SQLQuery query;
	private boolean detailed;
	/**
	 * These hold the article of the last article row, so movement rows read in later calls still
	 * show it.
	 */
	private String currentArticle, currentName;

	final MovementListReport report;

	MovementListWriter(MovementListReport report, OutputChannel out, Connection con, DataRow ap)
			throws IOException {
		super(out);
		this.report = report;
		detailed = ap.getBoolean("DETALLAR");
		query = report.runQuery(con, ap);
		if (detailed) {
			addCell("Artículo");
			addCell("Nombre");
			addCell("Fecha");
			addCell("Serie");
			addCell("Almacén");
			addCell("Sujeto");
			addCell("Nombre sujeto");
			addCell("Documento");
			addCell("Tipo");
			// The subclass hook adds its headings here, matching the cells that writeRow adds in
			// nextRow.
			report.writeHeader(getOutput());
			addCell("Cajas");
			addCell("Unidades");
		} else {
			addCell("Artículo");
			addCell("Nombre");
			addCell("Stock inicial cajas");
			addCell("Stock inicial unidades");
			addCell("Compras cajas");
			addCell("Compras unidades");
			addCell("Ventas cajas");
			addCell("Ventas unidades");
			addCell("Ajustes cajas");
			addCell("Ajustes unidades");
			addCell("Acabados cajas");
			addCell("Acabados unidades");
			addCell("M. primas cajas");
			addCell("M. primas unidades");
			addCell("Traspasos cajas");
			addCell("Traspasos unidades");
			addCell("Stock actual cajas");
			addCell("Stock actual unidades");
		}
		endRow();
	}

	@Override
	public boolean nextRow() throws IOException {
		if (! query.hasNext())
			return false;

		if (detailed) {
			// Las filas con ARTICULO sólo aportan el artículo de los movimientos siguientes.
			String idArt = query.getString("ARTICULO");
			// For example, results X(article), M1, M2, Y(article), M3 give the lines X/M1, X/M2
			// and Y/M3. Each call skips at most one article row before writing.
			if (idArt != null) {
				currentArticle = idArt;
				currentName = query.getString("NOMBRE");
				query.next();
				// If an article row is the last result, nothing is written and the stream ends.
				if (! query.hasNext())
					return false;
			}
			addCell(currentArticle);
			addCell(currentName);
			addCell(query.get("FECHA"));
			addCell(query.get("ARTSERIE"));
			addCell(query.get("ALMACEN"));
			addCell(query.get("SUJETO"));
			// In movement rows NOMBRE is the subject's name. The article name was taken from the
			// article row.
			addCell(query.get("NOMBRE"));
			addCell(query.get("DOCUMENTO"));
			addCell(report.typeLabel(query.getString("TIPO")));
			report.writeRow(getOutput(), query);
			addCell(query.get("CAJAS"));
			addCell(query.get("UNIDADES"));
		} else {
			addCell(query.get("ARTICULO"));
			addCell(query.get("NOMBRE"));
			addCell(query.get("STKINIC"));
			addCell(query.get("STKINIU"));
			addCell(query.get("COMPRASC"));
			addCell(query.get("COMPRASU"));
			addCell(query.get("VENTASC"));
			addCell(query.get("VENTASU"));
			addCell(query.get("AJUSTESC"));
			addCell(query.get("AJUSTESU"));
			addCell(query.get("FABENTC"));
			addCell(query.get("FABENTU"));
			addCell(query.get("FABSALC"));
			addCell(query.get("FABSALU"));
			addCell(query.get("TRASPASOSC"));
			addCell(query.get("TRASPASOSU"));
			addCell(query.get("STOCKCAJ"));
			addCell(query.get("STOCKUNI"));
		}
		endRow();
		// The cursor moves on only after the row is complete, so the next call starts on a new
		// result row.
		query.next();
		return true;
	}

}
