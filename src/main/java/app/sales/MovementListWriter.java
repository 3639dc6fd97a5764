package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

import lib.io.ExportWriter;

/**
 * Writes the listing as rows of cells. The header cells here must stay in the same order as the
 * cells in nextRecord.
 */
class MovementListWriter extends RowReader {

	private SQLQuery query;
	private boolean detailed;
	private String currentArticle, currentName;

	final MovementListReport report;

	MovementListWriter(MovementListReport report, ExportWriter out, Connection con, DataRow ap)
			throws IOException {
		super(out);
		this.report = report;
		detailed = ap.getBoolean("DETALLAR");
		query = report.runQuery(con, ap);
		if (detailed) {
			writeCell("Artículo");
			writeCell("Nombre");
			writeCell("Fecha");
			writeCell("Serie");
			writeCell("Almacén");
			writeCell("Sujeto");
			writeCell("Nombre sujeto");
			writeCell("Documento");
			writeCell("Tipo");
			// Extra header cells go at the same position as report.writeRow, between Tipo and
			// Cajas.
			report.writeHeader(getOutput());
			writeCell("Cajas");
			writeCell("Unidades");
		} else {
			writeCell("Artículo");
			writeCell("Nombre");
			writeCell("Stock inicial cajas");
			writeCell("Stock inicial unidades");
			writeCell("Compras cajas");
			writeCell("Compras unidades");
			writeCell("Ventas cajas");
			writeCell("Ventas unidades");
			writeCell("Ajustes cajas");
			writeCell("Ajustes unidades");
			writeCell("Acabados cajas");
			writeCell("Acabados unidades");
			writeCell("M. primas cajas");
			writeCell("M. primas unidades");
			writeCell("Traspasos cajas");
			writeCell("Traspasos unidades");
			writeCell("Stock actual cajas");
			writeCell("Stock actual unidades");
		}
		endRow();
	}

	@Override
	public boolean nextRecord() throws IOException {
		if (! query.hasNext())
			return false;

		if (detailed) {
			// Las filas con ARTICULO sólo aportan el artículo de los movimientos siguientes.
			String idArt = query.getString("ARTICULO");
			if (idArt != null) {
				// The article code and name are kept for the movement rows that follow. A header
				// row is not written itself.
				currentArticle = idArt;
				currentName = query.getString("NOMBRE");
				query.next();
				// A header that is the last row ends the output without a row of its own.
				if (! query.hasNext())
					return false;
			}
			writeCell(currentArticle);
			writeCell(currentName);
			writeCell(query.get("FECHA"));
			writeCell(query.get("ARTSERIE"));
			writeCell(query.get("ALMACEN"));
			writeCell(query.get("SUJETO"));
			// In movement rows NOMBRE holds the subject's name. In header rows it holds the
			// article name.
			writeCell(query.get("NOMBRE"));
			writeCell(query.get("DOCUMENTO"));
			writeCell(report.typeLabel(query.getString("TIPO")));
			report.writeRow(getOutput(), query);
			writeCell(query.get("CAJAS"));
			writeCell(query.get("UNIDADES"));
		} else {
			// Summary mode writes one row per article, with boxes and units for each movement
			// type.
			writeCell(query.get("ARTICULO"));
			writeCell(query.get("NOMBRE"));
			writeCell(query.get("STKINIC"));
			writeCell(query.get("STKINIU"));
			writeCell(query.get("COMPRASC"));
			writeCell(query.get("COMPRASU"));
			writeCell(query.get("VENTASC"));
			writeCell(query.get("VENTASU"));
			writeCell(query.get("AJUSTESC"));
			writeCell(query.get("AJUSTESU"));
			writeCell(query.get("FABENTC"));
			writeCell(query.get("FABENTU"));
			writeCell(query.get("FABSALC"));
			writeCell(query.get("FABSALU"));
			writeCell(query.get("TRASPASOSC"));
			writeCell(query.get("TRASPASOSU"));
			writeCell(query.get("STOCKCAJ"));
			writeCell(query.get("STOCKUNI"));
		}
		endRow();
		// The cursor moves on only after the row is written, so a false return from the hasNext
		// check never skips a movement.
		query.next();
		return true;
	}

}
