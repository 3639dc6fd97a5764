package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import bd4.jdbc.Procedure;
import lib.util.XDate;

/**
 * Keeps the stored sums in step with the journal lines (APUNTES) that JournalLine writes: the debit
 * and credit totals of the entry (ASIENTOS.DEBE, HABER) and the period sums of the account
 * (CUENTAS.DEBEn, HABERn), which its accumulator accounts (CACUM) up the chain take too, those of
 * them that stand in the chart. The period
 * of a date is the first of the fiscal year's dates (PARCONT.FECHA0 to FECHA13) that it does not
 * pass: 0 the opening day, 1 to 12 the months up to the year's end, 13 the days after it.
 */
public class LedgerWriter extends Procedure {

    private FiscalYearInfo periods;
    private PreparedStatement debitEntryStatement, creditEntryStatement, accumulatorStatement;
    private final Map<String, PreparedStatement> accountStatements = new HashMap<>();

    /**
     * Adds amount (negative to undo an earlier posting) to the debit or credit of the entry and of
     * the account in the period of date. The concept, the review mark and whether the row is the
     * editor's current one don't change the sums.
     */
    public void record(Integer entry, XDate date, String account, Integer concept, boolean debit, BigDecimal amount,
            boolean reviewed, boolean current) throws SQLException {
        if (debitEntryStatement == null) {
            debitEntryStatement = prepare("UPDATE ASIENTOS SET DEBE=DEBE+? WHERE CODIGO=?");
            creditEntryStatement = prepare("UPDATE ASIENTOS SET HABER=HABER+? WHERE CODIGO=?");
        }
        PreparedStatement statement = debit ? debitEntryStatement : creditEntryStatement;
        statement.setObject(1, amount);
        statement.setObject(2, entry);
        if (statement.executeUpdate() == 0) throw new SQLException("No existe el asiento: " + entry);
        String column = (debit ? "DEBE" : "HABER") + periodOf(date);
        statement = accountStatements.get(column);
        if (statement == null) {
            statement = prepare("UPDATE CUENTAS SET " + column + "=" + column + "+? WHERE CODIGO=?");
            accountStatements.put(column, statement);
        }
        if (accumulatorStatement == null) accumulatorStatement = prepare("SELECT CACUM FROM CUENTAS WHERE CODIGO=?");
        for (String code = account; code != null; code = accumulatorOf(code)) {
            statement.setObject(1, amount);
            statement.setObject(2, code);
            if (statement.executeUpdate() == 0 && code == account) throw new SQLException("No existe la cuenta: " + code);
        }
    }

    private String accumulatorOf(String code) throws SQLException {
        accumulatorStatement.setObject(1, code);
        try (ResultSet rs = accumulatorStatement.executeQuery()) {
            String next = rs.next() ? rs.getString(1) : null;
            return next == null || next.isBlank() || next.trim().equals(code.trim()) ? null : next.trim();
        }
    }

    /** The period (0 to 13) of date in the fiscal year. */
    private int periodOf(XDate date) throws SQLException {
        if (periods == null) {
            periods = new FiscalYearInfo();
            periods.attach(this);
        }
        for (int period = 0; period < 13; period++) {
            if (date.compareTo(periods.getPeriodDate(period)) <= 0) return period;
        }
        return 13;
    }

    @Override
    public void close() {
        closeQuietly(debitEntryStatement);
        closeQuietly(creditEntryStatement);
        closeQuietly(accumulatorStatement);
        debitEntryStatement = creditEntryStatement = accumulatorStatement = null;
        for (PreparedStatement statement : accountStatements.values()) closeQuietly(statement);
        accountStatements.clear();
        closeQuietly(periods);
        periods = null;
    }
}
