package app.sales;

import lib.util.ValueSource;

/**
 * The form of a VAT record: its key (year, series and number), the contact it belongs to, its lock,
 * and the receipts (COBROS) or payments (PAGOS) that are linked to it through the link table. The
 * dialogs of the record (LinkRecordsDialog, ConfirmDialog, DeferredVatDialog) read these members.
 */
public abstract class BaseEditForm extends BaseForm {

    /** The key fields of the VAT record shown. */
    static class RecordKey {
	final LookupField yearField = new LookupField(4);
	final TextField seriesField = new TextField(2, true);
	final LookupField numberField = new LookupField(6);
    }

    final RecordKey vatRecord = new RecordKey();
    /** COBROS or PAGOS, the column of its code in the link table, and what the user calls them. */
    final String paymentTable, paymentColumn, paymentsName;
    /** The table that joins the payments to the VAT records by ANYO, SERIE and NUMERO. */
    final String linkTable;
    /** The contact of the record and, for payments, its kind. */
    final ValueSource contactField, contactTypeField;
    /** While it holds true the record is locked. */
    final ValueSource lockField;

    protected BaseEditForm(Object owner, String table, String title, String paymentTable, String paymentColumn,
	    String paymentsName, String linkTable, ValueSource contactField, ValueSource contactTypeField,
	    ValueSource lockField) {
	super(owner, table, title);
	this.paymentTable = paymentTable;
	this.paymentColumn = paymentColumn;
	this.paymentsName = paymentsName;
	this.linkTable = linkTable;
	this.contactField = contactField;
	this.contactTypeField = contactTypeField;
	this.lockField = lockField;
    }

    /** The window that the dialogs of the record belong to. */
    public AppContext2 getOwnerWindow() {
	return getContext();
    }
}
