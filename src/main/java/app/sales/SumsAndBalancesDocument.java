/*
 * Supplies a sums-and-balances report with its page renderer, page frame and file export, and runs
 * the stored procedure that the export reads.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;

import lib.io.OutputChannel;
import lib.util.XMap;

public class SumsAndBalancesDocument extends ReportTemplate {

	@Override
	public ReportSection2 render(Rectangle area, XMap params) {
		return new SumsAndBalancesPages(this, area, params);
	}

	@Override
	public ReportSection2 createSheet(Rectangle area, XMap params) {

		// PAGINI and MARGENIZQ are unboxed, so both must be present in params.
		return new DefaultPage(area, getSheetName(), params.getString("TITULO"), params.getDate("FECHAINF"),
				params.getInteger("PAGINI").intValue(), params.getInteger("MARGENIZQ").intValue());
	}

	@Override
	public RowReader renderToFile(OutputChannel file, XMap params) throws IOException {
		return new SumsAndBalancesExport(this, file, params);
	}

	/**
	 * Binds the six dialog parameters in the procedure's positional order, starting at 1, and runs
	 * the query before returning it.
	 */
	SQLQuery createQuery(XMap params) {
		SQLQuery query = createQuery("CALL INF_BALANCE_SUMAS_Y_SALDOS (?,?,?,?,?,?)");
		int col = 1;
		query.set(col++, params.get("DESDE"));
		query.set(col++, params.get("HASTA"));
		query.set(col++, params.get("NIVEL"));
		query.set(col++, params.get("FECHAFIN"));
		query.set(col++, params.get("CONCEPTO"));
		query.set(col++, params.get("CONSOLIDAR"));
		query.run();
		return query;
	}

}
