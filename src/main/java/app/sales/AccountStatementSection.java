/*
 * Prints the account statement page by page from the owner's query, one table line per row. A row
 * without a date opens an account and sets the running balance from its opening sums. A dated row
 * is a movement that adds to that balance. The data map's flags fix the optional columns once in
 * the constructor. The balance and the query's position carry over between getPage calls, so pages
 * come out in query order.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.SQLException;

import lib.util.XMap;

/**
 * The printed account statement (extracto de cuentas): for each account a line with its code, name
 * and opening balance, then one line per movement with a running balance, as AccountStatementRows
 * writes them to a file.
 */
class AccountStatementSection extends ReportSection2 {

	private final SQLQuery query;
	private final TableBuilder layout;
	private final boolean includeImputation, includeDocNumber, highlightUnbalanced, consolidate;
	/**
	 * Running balance, kept across pages so that an account split over two pages continues its
	 * sum; each account's opening row resets it.
	 */
	private BigDecimal balance = Amounts.ZERO;

	final AccountStatementSource owner;

	AccountStatementSection(AccountStatementSource owner, Rectangle area, XMap data) {
		super(area);
		this.owner = owner;
		includeImputation = data.getBoolean("IMPUTACION");
		includeDocNumber = data.getBoolean("DOCASIENTOS");
		highlightUnbalanced = data.getBoolean("CUADRADO");
		consolidate = data.getBoolean("CONSOLIDAR");
		layout = new TableBuilder(getArea(), FontStyle.COMPACT);
		layout.addColumn("FECHA", "Fecha", new DateFormatter());
		layout.addGap();
		// Each optional column appears only with its flag, and getPage sets it under the same
		// flag, so a new optional column needs both guards.
		if (consolidate) {
			layout.addColumn("EMPRESA", "Emp.", new IntColumnFormat(3));
			layout.addGap();
		}
		layout.addColumn("ASIENTO", "Asiento", new IntColumnFormat(6));
		layout.addGap();
		if (includeDocNumber) {
			layout.addColumn("DOCNUMERO", "Archivo", new IntColumnFormat(6));
			layout.addGap();
		}
		layout.addColumn("LINEA", "Apunte", new IntColumnFormat(4));
		layout.addGap();
		layout.addColumn("CONCEP", "Concepto", new IntColumnFormat(4));
		layout.addGap();
		layout.addColumn("DOCUM", "Documento", -1);
		layout.addGap();
		layout.addColumn("CONTRAP", "Contrapartida", "99999999");
		layout.addGap();
		if (includeImputation) {
			layout.addColumn("IMPUTACION", "Imput.", "WWWW");
			layout.addGap();
		}
		layout.addColumn("REPASO", "R", "X");
		// S sits right after R with no gap, and the gap below follows whichever of the two comes
		// last.
		if (highlightUnbalanced)
			layout.addColumn("CUADRADO", "S", "X");
		layout.addGap();
		layout.addColumn("DEBE", "Debe", new DecimalFormatter(12, 2));
		layout.addGap();
		layout.addColumn("HABER", "Haber", new DecimalFormatter(12, 2));
		layout.addGap();
		layout.addColumn("SALDO", "Saldo", new DecimalFormatter(12, 2));
		layout.endGroup();
		layout.printHeaders(layout.getColumns());
		query = owner.buildQuery(data);
	}

	/** Debit minus credit of the current row, a missing side counting as zero. */
	private BigDecimal readAmount() {
		BigDecimal debit = query.getBigDecimal("DEBE");
		BigDecimal credit = query.getBigDecimal("HABER");
		// A line with DEBE 150 and no HABER gives 150, and one with HABER 250 and no DEBE gives
		// -250.
		return (debit == null ? Amounts.ZERO : debit).subtract(credit == null ? Amounts.ZERO : credit);
	}

	@Override
	public ReportPage getPage(int pageIndex) throws SQLException {
		if (!query.hasNext())
			return null;
		ReportPage page = newPage();
		TableBuilder table = new TableBuilder(layout);
		page.add(table);
		// The loop stops while one line is still free, so each page keeps a spare line at its
		// foot.
		while (query.hasNext() && table.remainingLines() > 1) {
			// A row without date starts an account and holds its opening balance.
			if (query.get("FECHA") == null) {
				// The opening row's DEBE and HABER are the sums before the start date, so 1000
				// debit and 400 credit restart the balance at 600. Its code and name go in the
				// wide Documento column.
				balance = readAmount();
				table.setValue("DOCUM", query.getString("CUENTA") + "  " + query.getString("NOMBRE"));
				table.setValue("SALDO", balance);
			} else {
				// A movement adds its debit minus its credit, so a credit of 250 after an opening
				// of 600 shows 350.
				balance = balance.add(readAmount());
				table.setValue("FECHA", query.get("FECHA"));
				if (consolidate)
					table.setValue("EMPRESA", query.get("EMPRESA"));
				table.setValue("ASIENTO", query.get("ASIENTO"));
				if (includeDocNumber)
					table.setValue("DOCNUMERO", query.get("DOCNUMERO"));
				table.setValue("LINEA", query.get("LINEA"));
				table.setValue("CONCEP", query.get("CONCEP"));
				table.setValue("DOCUM", query.get("DOCUM"));
				table.setValue("CONTRAP", query.get("CONTRAP"));
				if (includeImputation)
					table.setValue("IMPUTACION", query.get("IMPUTACION"));
				// Only a Boolean true prints X, and a null leaves the column blank.
				table.setValue("REPASO", Boolean.TRUE.equals(query.get("REPASO")) ? "X" : null);
				if (highlightUnbalanced)
					table.setValue("CUADRADO", query.getBoolean("CUADRADO") ? null : "X");
				table.setValue("DEBE", query.getBigDecimal("DEBE"));
				table.setValue("HABER", query.getBigDecimal("HABER"));
				table.setValue("SALDO", balance);
			}
			table.newLine();
			query.next();
		}
		return page;
	}
}
