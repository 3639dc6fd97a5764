/*
 * Streams the account statement as flat rows to an output channel. The constructor reads the
 * option flags, has the owner run the query and writes a header row whose optional columns follow
 * those flags. Each nextRow call writes one movement row carrying a running balance and advances
 * the cursor, returning false once the query is exhausted. The optional columns in nextRow must
 * keep the same order and flags as the header, or values land under the wrong headings.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.math.BigDecimal;

import lib.io.OutputChannel;
import lib.util.XMap;

class AccountStatementRows extends RowReader {

	private SQLQuery query;
	private boolean includeImputation;
	private boolean includeDocNumber;
	private boolean highlightUnbalanced;
	private boolean consolidate;
	private String accountCode, accountName;
	/**
	 * Running balance of the current account, restarted from the opening amount each time a new
	 * account begins.
	 */
	private BigDecimal balance;
	
	AccountStatementRows(
			AccountStatementSource owner,
			OutputChannel source,
			XMap data) throws IOException
	{
		super(source);
		includeImputation = data.getBoolean("IMPUTACION");
		includeDocNumber = data.getBoolean("DOCASIENTOS");
		highlightUnbalanced = data.getBoolean("CUADRADO");
		consolidate = data.getBoolean("CONSOLIDAR");
		query = owner.buildQuery(data);
		addCell("Cuenta");
		addCell("Nombre");
		addCell("Fecha");
		if (consolidate)
			addCell("Empresa grupo");		
		addCell("Asiento");
		if (includeDocNumber)
			addCell("Archivo");		
		addCell("Apunte");
		addCell("Concepto");
		addCell("Documento");
		addCell("Debe");
		addCell("Haber");
		addCell("Saldo");
		if (highlightUnbalanced)
			addCell("Sin contrario");		
		if (includeImputation)
			addCell("Imputación");
		addCell("Repaso");
		addCell("Contrapartida");
		addCell("Nombre contrapartida");
		endRow();
	}

	/**
	 * Signed amount, debit minus credit, with a null side left out; e.g. debit 100 and credit null
	 * give 100, debit null and credit 40 give -40, debit 100 and credit 40 give 60.
	 */
	private BigDecimal readAmount() {
		BigDecimal debit = query.getBigDecimal("DEBE");
		BigDecimal credit = query.getBigDecimal("HABER");
		if (debit == null)
			return credit.negate();
		if (credit == null)
			return debit;
		return debit.subtract(credit);
	}

	@Override
	public boolean nextRow() throws IOException {
		if (!query.hasNext())
			return false;
		// A row without date starts a new account and holds its opening balance
		if (query.get("FECHA") == null) {
			accountCode = query.getString("CUENTA");
			accountName = query.getString("NOMBRE");
			// The opening amount seeds the balance, and the cursor then moves to the following
			// row, which is the one written below.
			balance = readAmount();
			query.next();
		}
		// E.g. an opening balance of 500 followed by a movement with credit 120 shows 380 in the
		// Saldo column.
		balance = balance.add(readAmount());
		addCell(accountCode);
		addCell(accountName);
		addCell(query.get("FECHA"));
		if (consolidate)
			addCell(query.get("EMPRESA"));
		addCell(query.get("ASIENTO"));
		if (includeDocNumber)
			addCell(query.get("DOCNUMERO"));
		addCell(query.get("LINEA"));
		addCell(query.get("CONCEP"));
		addCell(query.get("DOCUM"));
		addCell(query.getBigDecimal("DEBE"));
		addCell(query.getBigDecimal("HABER"));
		addCell(balance);
		if (highlightUnbalanced)
			addCell(query.getBoolean("CUADRADO") ? null : "X");
		if (includeImputation)
			addCell(query.get("IMPUTACION"));
		addCell(query.get("REPASO"));
		addCell(query.get("CONTRAP"));
		// NOMBRE is read from the movement row for the counterpart name; the account's own name
		// was captured from the opening row.
		addCell(query.get("NOMBRE"));
		endRow();
		query.next();
		return true;		
	}

}
