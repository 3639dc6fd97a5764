/*
 * Prints the trial balance: one row per account from the query the owning document creates,
 * followed by a totals row. The four running totals are kept in fields, so they accumulate across
 * page requests. Each page works on a copy of one template.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.SQLException;

import lib.util.XMap;

/**
 * The printed trial balance of sums and balances: per account its debit and credit sums and the
 * balance on the larger side, as SumsAndBalancesExport writes them to a file, with the totals at
 * the end.
 */
class SumsAndBalancesPages extends ReportSection2 {

	private static final String[] AMOUNTS = {"DEBE", "HABER", "SALDODEBE", "SALDOHABER"};
	private final SQLQuery query;
	private final TableBuilder layout;
	private final BigDecimal[] totals = {Amounts.ZERO, Amounts.ZERO, Amounts.ZERO, Amounts.ZERO};
	private boolean totalsPrinted;

	final SumsAndBalancesDocument document;

	SumsAndBalancesPages(SumsAndBalancesDocument owner, Rectangle area, XMap params) {
		super(area);
		document = owner;
		layout = new TableBuilder(getArea(), FontStyle.COMPACT);
		layout.addColumn("CODIGO", "Código", "999999999");
		layout.addGap();
		layout.addColumn("NOMBRE", "Nombre", -1);
		layout.addGap();
		layout.addColumn("DEBE", "Sumas debe", new DecimalFormatter(13, 2));
		layout.addGap();
		layout.addColumn("HABER", "Sumas haber", new DecimalFormatter(13, 2));
		layout.addGap();
		layout.addColumn("SALDODEBE", "Saldos debe", new DecimalFormatter(13, 2));
		layout.addGap();
		layout.addColumn("SALDOHABER", "Saldos haber", new DecimalFormatter(13, 2));
		layout.endGroup();
		// The headers are printed once into the template, and each page copy starts with them. The
		// last design line is empty after endGroup, so copies add no second header.
		layout.printHeaders(layout.getColumns());
		query = owner.createQuery(params);
	}

	@Override
	public ReportPage getPage(int pageIndex) throws SQLException {
		if (totalsPrinted)
			return null;
		ReportPage page = newPage();
		TableBuilder table = new TableBuilder(layout);
		page.add(table);
		// Data rows stop while more than two lines remain, which leaves room for the totals row.
		while (query.hasNext() && table.remainingLines() > 2) {
			BigDecimal debit = query.getBigDecimal("DEBE");
			BigDecimal credit = query.getBigDecimal("HABER");
			// Only the larger side takes the balance.
			BigDecimal balance = debit.subtract(credit);
			// For debit 100 and credit 40 the balance is 60, so SALDODEBE gets 60 and SALDOHABER
			// gets 0. Reversed, the 60 goes to SALDOHABER. Equal sides leave both at zero.
			BigDecimal[] values = {debit, credit, balance.signum() > 0 ? balance : Amounts.ZERO,
					balance.signum() < 0 ? balance.negate() : Amounts.ZERO};
			table.setValue("CODIGO", query.getString("CODIGO"));
			table.setValue("NOMBRE", query.getString("NOMBRE"));
			for (int i = 0; i < AMOUNTS.length; i++) {
				table.setValue(AMOUNTS[i], values[i]);
				totals[i] = totals[i].add(values[i]);
			}
			table.newLine();
			query.next();
		}
		if (!query.hasNext() && table.remainingLines() > 1) {
			table.underline("DEBE", "SALDOHABER");
			table.setValue("NOMBRE", "Totales");
			for (int i = 0; i < AMOUNTS.length; i++)
				table.setValue(AMOUNTS[i], totals[i]);
			table.newLine();
			// Once set, the next page request returns null and the report ends.
			totalsPrinted = true;
		}
		return page;
	}
}
