/*
 * Writes the balance as rows of cells to an output channel, choosing the monthly or yearly stored
 * procedure from MENSUAL. The constructor runs the query and writes the header row at once. The
 * header step also sets the prior-year flags that nextRow reads, so each data row has the header's
 * columns. Each nextRow call consumes one result row and returns false when none are left.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.SQLException;
import java.util.GregorianCalendar;

import lib.util.XDate;
import lib.util.XMap;

class BalanceReportWriter extends RowReader {

	private SQLQuery query;

	private FiscalYearInfo yearReader;

	private boolean monthly;

	private boolean withLevel;

	private boolean hasPrevYear1;

	private boolean hasPrevYear2;

	final BalanceReport report;

	BalanceReportWriter(BalanceReport balanceReport, lib.io.OutputChannel file,
			XMap parameters)
					throws IOException, SQLException {
		super(file);
		report = balanceReport;
		monthly = parameters.getBoolean("MENSUAL");
		// A non-null DESGLOSE adds a Cuenta column to the header and to every row.
		withLevel = parameters.get("DESGLOSE") != null;
		query = monthly ? buildMonthlyQuery(parameters)
				: balanceReport.buildBalanceQuery(parameters);
		writeHeaders(parameters);
	}

	private SQLQuery buildMonthlyQuery(XMap parameters) {
		int index = 1;
		// Six placeholders; unlike the yearly call it passes EJERCICIO instead of dates and has no
		// ANTERIORES flag.
		SQLQuery query = report.createQuery(
				"CALL INF_BALANCE_MENSUAL (?,?,?,?,?,?)");
		query.set(index++, parameters.get("BALANCE"));
		query.set(index++, parameters.get("IMPUTACION"));
		query.set(index++, parameters.get("EJERCICIO"));
		query.set(index++, parameters.get("DESGLOSE"));
		query.set(index++, parameters.get("AMORTIZ"));
		query.set(index++, parameters.get("CONSOLIDAR"));
		query.run();
		return query;
	}

	private void writeHeaders(XMap parameters)
			throws IOException, SQLException {
		addCell("Epígrafe");
		if (withLevel)
			addCell("Cuenta");
		addCell("Nombre");
		if (monthly)
			writeMonthColumns(parameters);
		else
			writeYearColumns(parameters);
		endRow();
	}

	private void writeYearColumns(XMap parameters)
			throws IOException, SQLException {
		boolean consolidate = parameters.getBoolean("CONSOLIDAR");
		Integer priorYears = parameters.getInteger("ANTERIORES");
		Integer fiscalYear = report.resolveFiscalYear(parameters);
		// Prior-year columns require no consolidation and are gated by year: with fiscal year 2009
		// and ANTERIORES 2, only hasPrevYear1 holds, so one extra column, Ejercicio 2008, appears.
		hasPrevYear1 = fiscalYear.intValue() >= 2009 && !consolidate && priorYears != null
				&& priorYears.intValue() >= 1;
		hasPrevYear2 = fiscalYear.intValue() >= 2010 && !consolidate && priorYears != null
				&& priorYears.intValue() == 2;
		addCell("Ejercicio " + fiscalYear);
		if (hasPrevYear1)
			addCell("Ejercicio " + (fiscalYear.intValue() - 1));
		if (hasPrevYear2)
			addCell("Ejercicio " + (fiscalYear.intValue() - 2));
	}

	private void writeMonthColumns(XMap parameters)
			throws IOException, SQLException {
		GregorianCalendar calendar = new GregorianCalendar();
		int year = parameters.getInteger("EJERCICIO").intValue();
		// Created lazily here and read by monthLabel for period date 0.
		if (yearReader == null) {
			yearReader = new FiscalYearInfo();
			yearReader.setConnection(report.getConnection());
		}
		for (int month = 0; month < 12; month++) {
			addCell(monthLabel(calendar, year, month));
		}
	}

	/**
	 * Starts from period date 0 with its year replaced by the chosen year, then adds the offset.
	 * Adding months can roll into the next year, so each label carries its own year.
	 */
	private String monthLabel(GregorianCalendar calendar, int year,
			int monthOffset)
					throws SQLException {
		calendar.setTime(yearReader.getPeriodDate(0));
		calendar.set(GregorianCalendar.YEAR, year);
		calendar.add(GregorianCalendar.MONTH, monthOffset);
		XDate date = new XDate(calendar);
		return XDate.getMes(date.getMes() - 1) + " " + date.getAnyo();
	}

	@Override public boolean nextRow() throws IOException {
		if (!query.hasNext()) {
			return false;
		}
		String type = query.getString("TIPO");
		if ("G".equals(type)) {
			String groupName = query.getString("NOMBRE");
			if (groupName != null) {
				// Ends the current row first so a named group stands on its own row, with Epígrafe
				// and, when present, Cuenta blank and the name under Nombre.
				endRow();
				addCell(null);
				if (withLevel)
					addCell(null);
				addCell(groupName);
				endRow();
			}
		} else {
			// With a breakdown, X rows put the code under Cuenta and leave Epígrafe blank; other
			// rows put it under Epígrafe and leave Cuenta blank.
			if (withLevel && "X".equals(type))
				addCell(null);
			addCell(query.get("CODIGO"));
			if (withLevel && !"X".equals(type))
				addCell(null);
			addCell(query.get("NOMBRE"));
			// Cell count follows the header: twelve SALDOn cells in monthly mode, or SALDO plus
			// SALDO1 and SALDO2 only when the matching flag was set.
			if (monthly) {
				for (int month = 1; month <= 12; month++) {
					addCell(query.get("SALDO" + month));
				}
			} else {
				addCell(query.get("SALDO"));
				if (hasPrevYear1)
					addCell(query.get("SALDO1"));
				if (hasPrevYear2)
					addCell(query.get("SALDO2"));
			}
		}
		endRow();
		// The row is read before advancing; the next call tests hasNext first.
		query.next();
		return true;
	}

}
