/*
 * Report template for the account statement. render builds a paged section, createSheet builds the
 * page frame from the title, date, first page and margin parameters, and renderToFile streams rows
 * to a file. buildQuery, also used by the row reader, calls a stored procedure with nine fixed
 * parameters plus either the chosen individual accounts or a start and end account. When no
 * AccountingParams were given, render loads them from the template's connection on first use.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.SQLException;

import lib.io.OutputChannel;
import lib.util.XMap;

public class AccountStatementSource extends ReportTemplate {

	AccountingParams company;

	/**
	 * Leaves company null so that render loads it later from the connection.
	 */
	public AccountStatementSource() {
		this(null);
	}

	AccountStatementSource(AccountingParams company) {
		this.company = company;
	}
	
	@Override
	public ReportSection2 render(Rectangle pageFormat, XMap params) throws SQLException {
		if (company == null)
			company = new AccountingParams(getConnection());
		return new AccountStatementSection(this, pageFormat, params);
	}
	
	@Override
	public ReportSection2 createSheet(Rectangle pageFormat, XMap params) {
		// PAGINI and MARGENIZQ are unboxed directly, so both must hold a value; the panel defaults
		// them to 1 and the context counter.
		return new DefaultPage(
				pageFormat,
				getSheetName(),
				params.getString("TITULO"),
				params.getDate("FECHAINF"),
				params.getInteger("PAGINI").intValue(),
				params.getInteger("MARGENIZQ").intValue());
	}

	@Override
	public RowReader renderToFile(OutputChannel file, XMap params)
			throws IOException
	{
		return new AccountStatementRows(this, file, params);
	}

	SQLQuery buildQuery(XMap data) {
		Boolean selectAccounts = (Boolean)data.get("SELCUENTAS");
		StringBuilder b = new StringBuilder();
		b.append("CALL INF_EXTRACTO_CUENTAS (?,?,?,?,?,?,?,?,?");
		// SELCUENTAS is unboxed here, so it must be set. Placeholders are added only for non-null
		// CUENTAi so that their count matches the values bound below; e.g. accounts only in
		// CUENTA0 and CUENTA3 give eleven placeholders.
		if (selectAccounts) {
			for (int i=0; i<12; i++)
				if (data.get("CUENTA" + i) != null)
					b.append(",?");
		} else {
			b.append(",?,?");
		}
		b.append(")");
		SQLQuery query = createQuery(b.toString());
		int param = 1;
		query.set(param++, data.get("FECHAINI"));
		query.set(param++, data.get("FECHAFIN"));
		query.set(param++, data.get("OBSERV"));
		query.set(param++, data.get("SALDOCERO"));
		query.set(param++, data.get("IMPUTACION"));
		query.set(param++, data.get("DOCASIENTOS"));
		query.set(param++, data.get("CUADRADO"));
		query.set(param++, data.get("CONSOLIDAR"));
		// The ninth parameter tells the procedure which form the trailing parameters take.
		query.set(param++, selectAccounts);
		if (selectAccounts) {
			for (int i=0; i<12; i++) {
				String value = data.getString("CUENTA" + i);
				if (value != null)
					query.set(param++, value);
			}
		} else {
			query.set(param++, data.get("CUENTAINI"));
			query.set(param++, data.get("CUENTAFIN"));
		}
		query.run();
		return query;
	}

}
