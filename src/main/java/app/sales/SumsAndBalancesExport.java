/*
 * Writes the sums-and-balances result as rows. The constructor runs the query and writes the
 * header row, and each nextRow writes the current query row and then advances, returning false
 * once the query is exhausted.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.math.BigDecimal;

import lib.io.OutputChannel;
import lib.util.XMap;

class SumsAndBalancesExport extends RowReader {

	private SQLQuery query;

	final SumsAndBalancesDocument document;

	SumsAndBalancesExport(SumsAndBalancesDocument owner, OutputChannel out, XMap params) throws IOException {
		super(out);
		document = owner;
		query = owner.createQuery(params);
		addCell("Código");
		addCell("Nombre");
		addCell("Sumas debe");
		addCell("Sumas haber");
		addCell("Saldos debe");
		addCell("Saldos haber");
		endRow();
	}

	@Override
	public boolean nextRow() throws IOException {
		if (!query.hasNext())
			return false;

		BigDecimal debe = query.getBigDecimal("DEBE");
		BigDecimal haber = query.getBigDecimal("HABER");

		BigDecimal sumasDebe = Amounts.ZERO;
		BigDecimal sumasHaber = Amounts.ZERO;

		// Only the larger side keeps the difference: DEBE 150 and HABER 100 give 50 and 0, and
		// equal amounts give two zeros.
		int comp = debe.compareTo(haber);
		if (comp > 0) {
			sumasDebe = debe.subtract(haber);
		} else if (comp < 0) {
			sumasHaber = haber.subtract(debe);
		}

		addCell(query.getString("CODIGO"));
		addCell(query.getString("NOMBRE"));
		addCell(debe);
		addCell(haber);
		addCell(sumasDebe);
		addCell(sumasHaber);

		endRow();
		query.next();
		return true;
	}
}
