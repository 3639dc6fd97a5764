package app.sales;

import java.math.BigDecimal;
import java.sql.SQLException;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import lib.util.XDate;

/**
 * Writes the journal entries of payments (payment orders, payments taken back into a group) through
 * the entry and line editors, and keeps the pending payments of the contacts in step.
 */
public class AccountingLedger extends Procedure {

    private JournalEntry entries;
    private JournalLine lines;
    private PendingAmountUpdater pendingAmounts;

    /** Creates a journal entry dated date and returns its code. */
    public Integer newEntry(XDate date) throws SQLException {
        if (entries == null) {
            entries = new JournalEntry();
            entries.attach(this);
        }
        entries.clear();
        entries.setValue("FECHA", date);
        entries.insert();
        return entries.getRow().getInteger("CODIGO");
    }

    /** Adds amount, converted by rate, to the pending payments of the client, supplier or creditor. */
    public void updatePendingAmount(String contactType, Integer contact, BigDecimal rate, BigDecimal amount)
            throws SQLException {
        if (pendingAmounts == null) {
            pendingAmounts = new PendingAmountUpdater();
            pendingAmounts.attach(this);
        }
        pendingAmounts.addPendingAmount(contactType, contact, rate, amount);
    }

    /**
     * Writes the line of a payment at line of entry: the amount to the debit of the contact's
     * account, against the counterpart; returns the number of the next line.
     */
    public int writePaymentLines(Integer payment, Integer entry, int line, XDate date, String account, Integer concept,
            String document, String counterpart, BigDecimal amount, String observation) throws SQLException {
        writeLine(entry, line++, date, account, concept, document, counterpart, true, amount, observation);
        return line;
    }

    /** Writes one line of entry, with the imputation of its account. */
    public void writeLine(Integer entry, int line, XDate date, String account, Integer concept, String document,
            String counterpart, boolean debit, BigDecimal amount, String observation) throws SQLException {
        if (lines == null) {
            lines = new JournalLine();
            lines.attach(this);
        }
        lines.defineTable();
        SQLRow row = lines.getRow();
        row.set("ASIENTO", entry);
        row.set("LINEA", line);
        row.set("FECHA", date);
        row.set("CUENTA", account);
        row.set("CONCEP", concept);
        row.set("DOCUM", document);
        row.set("CONTRAP", counterpart);
        row.set("ESDEBE", debit);
        row.set("VALOR", amount);
        row.set("OBSERV", observation);
        lines.updateImputation();
    }

    @Override
    public void close() {
        closeQuietly(entries);
        closeQuietly(lines);
        closeQuietly(pendingAmounts);
    }
}
