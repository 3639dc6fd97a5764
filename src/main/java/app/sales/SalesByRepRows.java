package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

/**
 * Writes the detail query to a row stream. Headers are added in the same order that readRow adds
 * values.
 */
class SalesByRepRows extends RowReader {
	
	private SQLQuery rows;
	private String detailType;
	private Object currentRep;
	private Object currentRepName;
	SalesByRepReport owner;

	SalesByRepRows(SalesByRepReport owner, lib.io.ReportOutput outStream,
				   Connection c, DataRow params) throws IOException {
		super(outStream);
		this.owner = owner;
		detailType = params.getText("DETALLAR");
		rows = owner.runDetailQuery(c, params);
		addHeader("Representante");
		addHeader("Nombre");
		if (detailType != null) {
			if (detailType.equals("ARTICULOS")) {
				addHeader("Artículo");
			} else if (detailType.equals("FAMILIAS")) {
				addHeader("Familia");
			} else {
				// Only the two detail codes set by the options dialog are expected.
				throw new AssertionError();
			}
			addHeader("Nombre");
		}
		if ("ARTICULOS".equals(detailType)) {
			addHeader("Cajas");
		}
		addHeader("Unidades");
		addHeader("Importe");
		addHeader("Precio medio");
		addHeader("% Ventas");
		endRow();
	}

	@Override
	public boolean readRow() throws IOException {
		if (!rows.hasNext()) {
			return false;
		}
		if (detailType != null) {
			// A representative header row precedes its detail rows
			Object rep = rows.get("REPRESENTANTE");
			// The code and name carry over to each following detail row until the next header. A
			// header with no name groups sales without a representative, so its code is blanked.
			if (rep != null) {
				currentRep = rep;
				currentRepName = rows.get("NOMBRE");
				rows.next();
				if (currentRepName == null) {
					currentRep = null;
					currentRepName = "Sin representante";
				}
			}
			addValue(currentRep);
			addValue(currentRepName);
		}
		addValue(rows.get("CODIGO"));
		addValue(rows.get("NOMBRE"));
		if ("ARTICULOS".equals(detailType)) {
			addValue(rows.get("CAJAS"));
		}
		addValue(rows.get("UNIDADES"));
		addValue(rows.get("IMPORTE"));
		addValue(rows.get("PRECIO"));
		addValue(rows.get("PORCENT"));
		endRow();
		rows.next();
		return true;
	}
}
