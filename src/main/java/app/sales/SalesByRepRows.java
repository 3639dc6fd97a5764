/*
 * Streams the report as rows. A header row comes first, with columns that depend on the detail
 * type, then one row per detail record from the already-run query, carrying the current
 * representative forward when detail is on.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

class SalesByRepRows extends RowReader {
	
	private SQLQuery rows;
	private String detailType;
	private Object currentRep;
	private Object currentRepName;
	SalesByRepReport owner;

	SalesByRepRows(SalesByRepReport owner, lib.io.OutputChannel outStream,
				   Connection c, DataRow params) throws IOException {
		super(outStream);
		this.owner = owner;
		detailType = params.getString("DETALLAR");
		rows = owner.runDetailQuery(c, params);
		addCell("Representante");
		addCell("Nombre");
		// Any detail value other than ARTICULOS or FAMILIAS is rejected, and only ARTICULOS adds
		// the Cajas column.
		if (detailType != null) {
			if (detailType.equals("ARTICULOS")) {
				addCell("Artículo");
			} else if (detailType.equals("FAMILIAS")) {
				addCell("Familia");
			} else {
				throw new AssertionError();
			}
			addCell("Nombre");
		}
		if ("ARTICULOS".equals(detailType)) {
			addCell("Cajas");
		}
		addCell("Unidades");
		addCell("Importe");
		addCell("Precio medio");
		addCell("% Ventas");
		endRow();
	}

	@Override
	public boolean nextRow() throws IOException {
		if (!rows.hasNext()) {
			return false;
		}
		// With detail on, a row with a non-null REPRESENTANTE only sets the current
		// representative. The cursor then moves to the following row, which is written under that
		// representative. A header without a name becomes "Sin representante" with an empty code.
		if (detailType != null) {
			// A representative header row precedes its detail rows
			Object rep = rows.get("REPRESENTANTE");
			if (rep != null) {
				currentRep = rep;
				currentRepName = rows.get("NOMBRE");
				rows.next();
				if (currentRepName == null) {
					currentRep = null;
					currentRepName = "Sin representante";
				}
			}
			addCell(currentRep);
			addCell(currentRepName);
		}
		addCell(rows.get("CODIGO"));
		addCell(rows.get("NOMBRE"));
		if ("ARTICULOS".equals(detailType)) {
			addCell(rows.get("CAJAS"));
		}
		addCell(rows.get("UNIDADES"));
		addCell(rows.get("IMPORTE"));
		addCell(rows.get("PRECIO"));
		addCell(rows.get("PORCENT"));
		endRow();
		rows.next();
		return true;
	}
}
