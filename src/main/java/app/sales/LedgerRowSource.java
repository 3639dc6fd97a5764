/*
 * Streams the ledger listing as flat rows, one per movement, with the account code and name
 * repeated on each row and a running balance kept per account. The constructor opens the same
 * query as LedgerReportPage and writes a header whose optional Archivo and Imputación columns
 * follow DOCASIENTOS and IMPUTACIONES. nextRow must add its cells in that same order, or the
 * values shift under the wrong headings.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;

import lib.io.OutputChannel;

/**
 * Row data source for the general ledger (libro mayor) report.
 */
class LedgerRowSource extends RowReader {
    private SQLQuery rows;
    private boolean includeImputations;
    private boolean includeFileNumber;
    private String currentAccount;
    private String currentAccountName;
    private BigDecimal runningBalance;
    final LedgerReportBuilder owner;

    /** Creates the query and writes column headers. */
    LedgerRowSource (LedgerReportBuilder owner, OutputChannel writer,
            Connection conn, DataRow params) throws IOException {
        super (writer);
        this.owner = owner;
        includeImputations = params.getBoolean("IMPUTACIONES");
        includeFileNumber = params.getBoolean("DOCASIENTOS");
        rows = LedgerReportBuilder.buildQuery(owner, conn, params);
        addCell("Cuenta");
        addCell("Nombre");
        addCell("Fecha");
        addCell("Asiento");
        if (includeFileNumber)
            addCell("Archivo");
        addCell("Apunte");
        addCell("Concepto");
        addCell("Documento");
        addCell("Debe");
        addCell("Haber");
        addCell("Saldo");
        if (includeImputations)
            addCell("Imputación");
        addCell("Repaso");
        addCell("Contrapartida");
        addCell("Nombre contrapartida");
        endRow();
    }

    /** Returns the debit or credit amount for the current row. */
    private BigDecimal rowAmount() {
        BigDecimal debit = rows.getBigDecimal("DEBE");
        BigDecimal credit = rows.getBigDecimal("HABER");
        // A credit comes back negated and a debit as it is; if both are set, AssertionError is
        // thrown.
        if (debit == null) return credit.negate();
        if (credit == null) return debit;
        throw new AssertionError();
    }
    
    /** Writes the next row, returns false when finished. */
    @Override
    public boolean nextRow() throws IOException {
        if (!rows.hasNext()) return false;
        
        // A header row resets the balance and is skipped within the same call, so the account's
        // first movement is written at once; e.g. debit 50 then credit 20 give balances 50 and 30.
        if (rows.get("FECHA") == null) {
            // 1st row of an account
            currentAccount = rows.getString("CUENTA");
            currentAccountName = rows.getString("NOMBRE");
            runningBalance = Amounts.ZERO;
            rows.next();
        }
        // Sequential row, do a write 
        runningBalance = runningBalance.add(rowAmount());
        addCell(currentAccount);
        addCell(currentAccountName);
        addCell(rows.get("FECHA"));
        addCell(rows.get("ASIENTO"));
        if (includeFileNumber)
            addCell(rows.get("DOCNUMERO"));
        addCell(rows.get("LINEA"));
        addCell(rows.get("CONCEP"));
        addCell(rows.get("DOCUM"));
        addCell(rows.getBigDecimal("DEBE"));
        addCell(rows.getBigDecimal("HABER"));
        addCell(runningBalance);
        if (includeImputations)
            addCell(rows.get("IMPUTACION"));
        addCell(rows.get("REPASO"));
        // On movement rows CUENTA and NOMBRE fill the contra account cells, while the first two
        // cells keep the account from the header row.
        addCell(rows.get("CUENTA"));
        addCell(rows.get("NOMBRE"));
        endRow();
        rows.next();
        return true;
    }
}
