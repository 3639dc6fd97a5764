/*
 * Report template for the balance. On-screen pages come from ComparisonPages, each sheet from
 * DefaultPage using the title, report date, start page and margin parameters, and file output from
 * BalanceReportWriter. buildBalanceQuery and resolveFiscalYear serve the writer's yearly layout.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.SQLException;

import lib.util.XMap;

public class BalanceReport extends ReportTemplate {

	@Override public ReportSection2 render(Rectangle printable, XMap parameters) throws SQLException {
		return new ComparisonPages(this, printable, parameters);
	}

	@Override public ReportSection2 createSheet(Rectangle printable, XMap parameters) {
		return new DefaultPage(printable, getSheetName(),
				parameters.getString("TITULO"),
				parameters.getDate("FECHAINF"),
				parameters.getInteger("PAGINI").intValue(),
				parameters.getInteger("MARGENIZQ").intValue());
	}

	@Override public RowReader renderToFile(lib.io.OutputChannel file,
			XMap parameters) throws IOException, SQLException {
		return new BalanceReportWriter(this, file, parameters);
	}

	/**
	 * Parameter order must match the eight placeholders of INF_BALANCE; ANTERIORES goes in as a
	 * boolean, true for either 1 or 2 prior years.
	 */
	SQLQuery buildBalanceQuery(XMap parameters) {
		int index = 1;
		SQLQuery query = createQuery(
				"CALL INF_BALANCE (?,?,?,?,?,?,?,?)");
		query.set(index++, parameters.get("BALANCE"));
		query.set(index++, parameters.get("IMPUTACION"));
		query.set(index++, parameters.get("FECHAINI"));
		query.set(index++, parameters.get("FECHAFIN"));
		query.set(index++, parameters.get("DESGLOSE"));
		query.set(index++, parameters.get("AMORTIZ"));
		query.set(index++, parameters.get("CONSOLIDAR"));
		query.set(index++,
				parameters.get("ANTERIORES") != null);
		query.run();
		return query;
	}

	/**
	 * Takes the year of period date 0, plus one when FECHAINI falls after period date 12; e.g.
	 * period 0 in year Y gives Y, or Y+1 for a later start date.
	 */
	int resolveFiscalYear(XMap parameters) throws SQLException {
		try (FiscalYearInfo yearQuery = new FiscalYearInfo()) {
			yearQuery.setConnection(getConnection());
			int year = yearQuery.getPeriodDate(0).getAnyo();
			if (parameters.getDate("FECHAINI").compareTo(yearQuery.getPeriodDate(12)) > 0) {
				year++;
			}
			return year;
		}
	}

}
