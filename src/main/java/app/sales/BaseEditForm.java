package app.sales;

import java.util.GregorianCalendar;

import lib.util.ValueSource;
import lib.util.XDate;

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
	final VatCalendar calendar = new VatCalendar();
    }

    /** The year of the VAT records in which a date falls: its calendar year. */
    static final class VatCalendar {
	int getYear(XDate date) {
	    GregorianCalendar calendar = new GregorianCalendar();
	    calendar.setTime(date);
	    return calendar.get(GregorianCalendar.YEAR);
	}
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
    /** The book of the record (IVAREP, IVASOP), which IVA_DIFERIDO is told, and the table of its series. */
    final String recordId, seriesLookup;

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
	recordId = table;
	seriesLookup = table.substring(0, 3) + "S" + table.substring(3);
    }

    /** The records of the book, where a key typed in a dialog of the record is looked up. */
    TableDefinition getLookupSource() {
	TableDefinition records = new TableDefinition(getContext(), getTitle(), table, "ANYO,SERIE,NUMERO");
	records.addColumn("ANYO", "Año", 4, "ANYO,SERIE,NUMERO");
	records.addColumn("SERIE", "S", 2, "ANYO,SERIE,NUMERO");
	records.addColumn("NUMERO", "Nº", 6, "ANYO,SERIE,NUMERO");
	records.addColumn("FECHAREG", "Fecha", "SERIE,FECHAREG,ANYO,NUMERO");
	return records;
    }

    /** The window that the dialogs of the record belong to. */
    public AppContext2 getOwnerWindow() {
	return getContext();
    }
}
