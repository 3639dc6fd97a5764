/*
 * Exports the trial balance through plain JDBC. The constructor runs the procedure and writes the
 * header row, and each nextRow writes one result row until none remain, then closes the statement.
 * When EJERCICIO is set, every row gains year debit, credit and balance columns after the period
 * ones.
 */
package app.sales;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.io.OutputChannel;

class TrialBalanceExport extends RowReader {

	final TrialBalanceReport report;

	private boolean withYear;

	private PreparedStatement st;
	private ResultSet rs;

	TrialBalanceExport(TrialBalanceReport owner, OutputChannel out, Connection cn, DataRow params)
			throws IOException, SQLException {
		super(out);
		report = owner;

		withYear = params.getBoolean("EJERCICIO");

		int col = 1;
		// Takes five positional parameters, in the same order that TrialBalancePages uses.
		st = cn.prepareStatement("CALL INF_BALANCE_COMPROBACION (?,?,?,?,?)");
		st.setObject(col++, params.getValue("DESDE"));
		st.setObject(col++, params.getValue("HASTA"));
		st.setObject(col++, params.getValue("NIVEL"));
		st.setObject(col++, params.getValue("FECHAINI"));
		st.setObject(col++, params.getValue("FECHAFIN"));
		rs = st.executeQuery();

		addCell("Cuenta");
		addCell("Título");
		addCell("Debe periodo");
		addCell("Haber periodo");
		addCell("Saldo periodo");
		if (withYear) {
			addCell("Debe ejercicio");
			addCell("Haber ejercicio");
			addCell("Saldo ejercicio");
		}
		endRow();
	}

	@Override
	public boolean nextRow() throws IOException, SQLException {
		// The statement and its rows are closed once the rows are used up, or when a row fails.
		boolean more = false;
		try {
			more = writeRow();
		} finally {
			// Closing the statement also closes rs under JDBC rules, so neither stays open once
			// false is returned.
			if (!more)
				st.close();
		}
		return more;
	}

	private boolean writeRow() throws IOException, SQLException {
		if (!rs.next())
			return false;

		BigDecimal debe = rs.getBigDecimal("DEBE");
		BigDecimal haber = rs.getBigDecimal("HABER");
		BigDecimal debeT = rs.getBigDecimal("DEBETOT");
		BigDecimal haberT = rs.getBigDecimal("HABERTOT");

		addCell(rs.getString("CODIGO"));
		addCell(rs.getString("NOMBRE"));
		addCell(debe);
		addCell(haber);
		// The balance is debit minus credit, so 200 and 350 give -150.
		addCell(debe.subtract(haber));
		if (withYear) {
			addCell(debeT);
			addCell(haberT);
			addCell(debeT.subtract(haberT));
		}
		endRow();
		return true;
	}
}
