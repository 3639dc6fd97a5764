/*
 * Lays out a five-column table of code, name, debit, credit and balance once, then runs the
 * owner's query a single time. Each getPage call fills a fresh copy of that layout from the shared
 * cursor, so pages must be requested in order and each one resumes where the last stopped.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * The printed sums by imputation (INF_IMPUTACIONES): a heading row (no debit) names the imputation,
 * and each account under it prints its debit, credit and balance, as AccountTotalsRowSource writes
 * them to a file.
 */
class ImputationSumsPage extends ReportSection2 {

	private final SQLQuery query;
	private final TableBuilder layout;

	final ImputationSumsDataSource owner;

	ImputationSumsPage(ImputationSumsDataSource owner, Rectangle bounds, DataRow params) {
		super(bounds);
		this.owner = owner;
		layout = new TableBuilder(getArea(), FontStyle.COMPACT);
		layout.addColumn("CODIGO", "Cuenta", "999999999");
		layout.addGap();
		layout.addColumn("NOMBRE", "Título", -1);
		layout.addGap();
		layout.addColumn("DEBE", "Debe", new DecimalFormatter(13, 2));
		layout.addGap();
		layout.addColumn("HABER", "Haber", new DecimalFormatter(13, 2));
		layout.addGap();
		layout.addColumn("SALDO", "Saldo", new DecimalFormatter(13, 2));
		layout.endGroup();
		layout.printHeaders(layout.getColumns());
		query = owner.getQuery();
		query.run();
	}

	@Override
	public ReportPage getPage(int pageIndex) throws SQLException {
		// A null page tells the caller that the rows are exhausted.
		if (!query.hasNext())
			return null;
		ReportPage page = newPage();
		TableBuilder table = new TableBuilder(layout);
		page.add(table);
		// Fills lines only while at least two are left, so one line always stays free.
		while (query.hasNext() && table.remainingLines() > 1) {
			BigDecimal debit = query.getBigDecimal("DEBE");
			table.setValue("CODIGO", query.getString("CODIGO"));
			table.setValue("NOMBRE", query.getString("NOMBRE"));
			// A row with no debit is printed with only its code and name.
			if (debit != null) {
				BigDecimal credit = query.getBigDecimal("HABER");
				table.setValue("DEBE", debit);
				table.setValue("HABER", credit);
				// Debit 150.00 and credit 40.00 give a balance of 110.00.
				table.setValue("SALDO", debit.subtract(credit));
			}
			table.newLine();
			query.next();
		}
		return page;
	}
}
