/*
 * Returns one bill from situation '2' or '3' to situation '1' and undoes the bookkeeping tied to
 * it. execute reads the bill together with its remittance and bank. changeSituation,
 * updateReceiptTotals, updateBankBalance and recordJournal then each apply one reversal from that
 * same row, so the result set must stay open until the last of them has run. For situation '3' it
 * deletes the charges BillDishonor generated with IMPAGADO set to the bill and cancels their
 * expense postings. For situation '2' it posts the bill's own amount back as pending.
 */
package app.sales;

import bd4.jdbc.Procedure;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;

public class BillCollector extends Procedure {

    private PreparedStatement selectBill;
    private PreparedStatement updateBillSituation;
    private PreparedStatement selectUnpaidCharges;
    private PreparedStatement deleteCharge;
    private PreparedStatement updateReceiptTotals;
    private PreparedStatement updateBankBalance;

    private PendingAmountUpdater expenseLedger;
    private JournalEntry journal;

    @Override
    public void execute(XArray arguments) throws SQLException {
        Iterator iterator = arguments.iterator();
        // Takes exactly one argument, the bill code. An empty array makes iterator.next() throw
        // NoSuchElementException, and any extra argument is rejected on the next line.
        Integer billId = (Integer) iterator.next();

        if (iterator.hasNext())  throw new SQLException();

        // Releases statements left over from an earlier run before new ones are prepared.
        this.close();
        StringBuilder code = new StringBuilder();
        code.append("SELECT EXCLUSIVE CLIENTE,CAMBIO,IMPORTE,");
        code.append("SITUACION,C.REMESA,C.ASIENTO,R.BANCO ");
        code.append("FROM COBROS,COBROSREM C,REMESAS R ");
        code.append("WHERE CODIGO=C.COBRO AND C.REMESA=R.CODIGO ");
        // Only bills in situation '2' or '3' qualify; any other situation yields no row and the
        // exception below.
        code.append("AND (SITUACION='2' OR SITUACION='3') ");
        code.append("ORDER BY CODIGO INDEX CODIGO=?");
        selectBill = prepare(code.toString());
        selectBill.setObject(1, billId);
        ResultSet rs = selectBill.executeQuery();

        if (!rs.next()) throw new SQLException("No se ha podido cambiar la situación del efecto a 'Al Cobro'.");

        Integer customer = (Integer) rs.getObject("CLIENTE");
        BigDecimal exchange = rs.getBigDecimal("CAMBIO");
        BigDecimal amount = rs.getBigDecimal("IMPORTE");
        // Converted amount rounded to cents. For example, IMPORTE 10.005 at CAMBIO 1.5 gives
        // 15.0075, stored as 15.01. The remittance and the bank are adjusted by this value.
        BigDecimal total = amount.multiply(exchange).setScale(2, RoundingMode.HALF_UP);
        Object situation = rs.getObject("SITUACION");

        // changeSituation runs first, so a refused reversal throws before this call touches the
        // remittance, bank or journal.
        this.changeSituation(billId, customer, exchange, amount, situation);
        this.updateReceiptTotals(rs.getObject("C.REMESA"), situation, total);
        this.updateBankBalance(rs.getObject("R.BANCO"), total);
        this.recordJournal(rs.getObject("C.ASIENTO"));

        this.close();
    }

    private void changeSituation(Integer billId, Integer customer, BigDecimal exchange, BigDecimal amount,
                          Object situation) throws SQLException {

        // Situation '3' is the one BillDishonor sets, and its generated charges are found through
        // IMPAGADO equal to the bill code.
        if (situation.equals("3")) {
            deleteCharge = prepare("DELETE FROM COBROS WHERE CODIGO=?");
            selectUnpaidCharges = prepare("SELECT EXCLUSIVE CODIGO,SITUACION,CLIENTE,CAMBIO,IMPORTE,IMPAGASTO FROM COBROS ORDER BY IMPAGADO INDEX IMPAGADO=?");
            selectUnpaidCharges.setObject(1, billId);
            ResultSet rs = selectUnpaidCharges.executeQuery();

            while (rs.next()) {
                // Every generated charge must still be in situation '0'. One that has moved on
                // aborts the whole reversal.
                if (!rs.getObject("SITUACION").equals("0")) {
                    throw new SQLException("No se puede cambiar la situación del efecto a 'Al Cobro' porque tras ser impagado generó al menos un cobro cuya situación ya no es 'Pendiente'.");
                }

                deleteCharge.setObject(1, rs.getObject("CODIGO"));
                if (deleteCharge.executeUpdate() == 0) throw new SQLException("No se ha podido cambiar la situación del efecto a 'Al Cobro'.");

                // For charges flagged IMPAGASTO, BillDishonor added the expense to the customer's
                // pending amount, so the same amount is posted negated to cancel it.
                if (rs.getBoolean("IMPAGASTO")) {
                    this.postExpense((Integer) rs.getObject("CLIENTE"), rs.getBigDecimal("CAMBIO"), rs.getBigDecimal("IMPORTE").negate());
                }
            }
        } else if (situation.equals("2")) {
            // For situation '2', the bill's own unconverted amount and exchange are posted back as
            // pending for the customer.
            this.postExpense(customer, exchange, amount);
        }

        // The bill returns to situation '1' and its payment date is cleared. A zero update count
        // makes the call fail.
        updateBillSituation = prepare("UPDATE COBROS SET SITUACION='1',FECHAPAG=NULL WHERE CODIGO=?");
        updateBillSituation.setObject(1, billId);
        if (updateBillSituation.executeUpdate() == 0) throw new SQLException("No se ha podido cambiar la situación del efecto a 'Al Cobro'.");
    }

    private void postExpense(Integer customer, BigDecimal exchange, BigDecimal amount)
            throws SQLException {
        if (expenseLedger == null) (expenseLedger = new PendingAmountUpdater()).attach(this);
        expenseLedger.addPendingAmount("C", customer, exchange, amount);
    }

    private void updateReceiptTotals(Object remittanceId, Object situation, BigDecimal total)
            throws SQLException {

        // Moves total into TOTALC and out of TOTPAG for situation '2' or out of TOTIMP for
        // situation '3'. The unused column gets zero, so one statement serves both cases; this
        // mirrors the TOTALC-/TOTIMP+ change BillDishonor makes.
        updateReceiptTotals = prepare("UPDATE REMESAS SET TOTPAG=TOTPAG-?,TOTIMP=TOTIMP-?,TOTALC=TOTALC+? WHERE CODIGO=?");
        if (situation.equals("2")) {
            updateReceiptTotals.setObject(1, total);
            updateReceiptTotals.setObject(2, BigDecimal.valueOf(0L));
        } else if (situation.equals("3")) {
            updateReceiptTotals.setObject(1, BigDecimal.valueOf(0L));
            updateReceiptTotals.setObject(2, total);
        } else throw new SQLException("No se ha podido cambiar la situación del efecto a 'Al Cobro'.");

        updateReceiptTotals.setObject(3, total);
        updateReceiptTotals.setObject(4, remittanceId);
        if (updateReceiptTotals.executeUpdate() == 0) throw new SQLException("No se ha podido cambiar la situación del efecto a 'Al Cobro'.");
    }

    private void updateBankBalance(Object bankId, BigDecimal total) throws SQLException {
        // Adds the converted total to the bank's RACTUAL. BillDishonor subtracts the same
        // converted amount when it marks a bill '3'.
        updateBankBalance = prepare("UPDATE BANCOS SET RACTUAL=RACTUAL+? WHERE CODIGO=?");
        updateBankBalance.setObject(1, total);
        updateBankBalance.setObject(2, bankId);
        if (updateBankBalance.executeUpdate() == 0) throw new SQLException("No se ha podido cambiar la situación del efecto a 'Al Cobro'.");
    }

    private void recordJournal(Object entryId) throws SQLException {
        // A null entry means no journal entry was stored for the bill, as when BillDishonor ran
        // for a remittance whose CONTABLE flag was off.
        if (entryId == null) return;
        if (journal == null) (journal = new JournalEntry()).attach(this);
        // The buffer is cleared before the lookup, and the entry found by its code is then
        // deleted.
        journal.clear();
        journal.find(new Object[]{entryId});
        journal.delete();
    }

    @Override
    public void close() {
        closeQuietly(selectBill);
        selectBill = null;
        closeQuietly(updateBillSituation);
        updateBillSituation = null;
        closeQuietly(selectUnpaidCharges);
        selectUnpaidCharges = null;
        closeQuietly(deleteCharge);
        deleteCharge = null;
        closeQuietly(updateReceiptTotals);
        updateReceiptTotals = null;
        closeQuietly(updateBankBalance);
        updateBankBalance = null;
        closeQuietly(journal);
        closeQuietly(expenseLedger);
    }
}
