/*
 * Holds the cash and payment settings read from the PARCYP columns of the parameter query's
 * current row. AccountingParams builds it only when PARCYP.CUENTACAJA is non-null. Its entry flags
 * are reported only while AccountingParams debug mode is on.
 */
package app.sales;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CashParams {
    private String cashAccount;
    private Integer cashDiary;
    private Integer cashCollectionAccount;
    private Integer bankCollectionAccount;
    private Integer cashDiary2;
    private Integer cashPaymentAccount;
    private Integer bankPaymentAccount;
    private Integer checkPaymentAccount;
    private Integer paymentDiary;
    private String cashReceiptAccount;
    private String cashDisbursementAccount;
    private String cashDefaultAccount;
    private Integer receiptCashDiary;
    private Integer receiptTotal;
    private Integer receiptPaymentCash;
    private Integer receiptImpact;
    private boolean cashEntries;
    private boolean paymentEntries;

    public CashParams(ResultSet set) throws SQLException {
        this.cashAccount = set.getString("PARCYP.CUENTACAJA");
        this.cashDiary = (Integer) set.getObject("PARCYP.CDIARIO");
        this.cashCollectionAccount = (Integer) set.getObject("PARCYP.CCONCAJ");
        this.bankCollectionAccount = (Integer) set.getObject("PARCYP.CCONBAN");
        // CASIENTOS and PASIENTOS are unboxed into boolean, so a NULL in either raises
        // NullPointerException; the Integer fields keep NULL as null.
        this.cashEntries = (Boolean) set.getObject("PARCYP.CASIENTOS");
        // Reads the same CDIARIO column as cashDiary, so both fields hold the same value.
        this.cashDiary2 = (Integer) set.getObject("PARCYP.CDIARIO");
        this.cashPaymentAccount = (Integer) set.getObject("PARCYP.PCONCAJ");
        this.bankPaymentAccount = (Integer) set.getObject("PARCYP.PCONBAN");
        this.checkPaymentAccount = (Integer) set.getObject("PARCYP.PCONCHE");
        this.paymentDiary = (Integer) set.getObject("PARCYP.PCONPAG");
        this.paymentEntries = (Boolean) set.getObject("PARCYP.PASIENTOS");
        this.cashReceiptAccount = set.getString("PARCYP.RCUEFIMP");
        this.cashDisbursementAccount = set.getString("PARCYP.RCUEFDES");
        this.cashDefaultAccount = set.getString("PARCYP.RCUDEFDES");
        this.receiptCashDiary = (Integer) set.getObject("PARCYP.RCONEFE");
        this.receiptTotal = (Integer) set.getObject("PARCYP.RCONTOT");
        this.receiptPaymentCash = (Integer) set.getObject("PARCYP.RCONEFPAG");
        this.receiptImpact = (Integer) set.getObject("PARCYP.RCONEFIMP");
    }

    public String getCashAccount() {
        return this.cashAccount;
    }

    public Integer getCashCollectionAccount() {
        return this.cashCollectionAccount;
    }

    public Integer getBankCollectionAccount() {
        return this.bankCollectionAccount;
    }

    /**
     * Both the stored flag and AccountingParams.isDebugMode must be true. Debug mode starts true,
     * so setDebugMode(false) turns cash entries off whatever the data says.
     */
    public boolean hasCashEntries() {
        return AccountingParams.isDebugMode() && this.cashEntries;
    }

    public Integer getCashPaymentAccount() {
        return this.cashPaymentAccount;
    }

    public Integer getBankPaymentAccount() {
        return this.bankPaymentAccount;
    }

    public Integer getCheckPaymentAccount() {
        return this.checkPaymentAccount;
    }

    public Integer getPaymentDiary() {
        return this.paymentDiary;
    }

    /**
     * Same gate as hasCashEntries, applied to the PARCYP.PASIENTOS flag.
     */
    public boolean hasPaymentEntries() {
        return AccountingParams.isDebugMode() && this.paymentEntries;
    }

    public Integer getReceiptTotal() {
        return this.receiptTotal;
    }
}
