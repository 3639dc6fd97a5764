/*
 * Invoices one delivery note through an InvoiceBuilder at a caller-given date and time. execute
 * reads the note key, date, time and a flag: the flag decides whether PARIVA's REGASIR is passed
 * on or replaced by null, while REGCOB is always passed. postVatRegister resolves a year for the
 * date, builds the note's label and has the builder generate the invoice. It then fills a
 * four-column result that nextRow returns once.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

public class SalesDeliveryInvoice extends Procedure {
    private PreparedStatement vatFlagsStmt;
    private PreparedStatement noteStmt;
    private FiscalYearResolver numberSequence;
    private InvoiceBuilder invoiceBuilder;
    private boolean pending;
    private final SQLRow row = createRow(rowType);

    @Override
    public void execute(XArray args) throws SQLException {
        Iterator iterator = args.iterator();
        XArray primaryKeyValues = (XArray) iterator.next();
        // XDate.get and XTime.get convert the raw arguments, and those values serve both the year
        // lookup and the invoice.
        XDate date = XDate.get(iterator.next());
        XTime time = XTime.get(iterator.next());
        // A false flag sends null rather than false as regAsir.
        boolean asirFlag = (Boolean) iterator.next();
        assert !iterator.hasNext();
        ResultSet set = loadVatFlags();
        postVatRegister(primaryKeyValues, date, time, asirFlag ? set.getBoolean("REGASIR") : null, set.getBoolean("REGCOB"));
    }

    private ResultSet loadVatFlags() throws SQLException {
        if (vatFlagsStmt == null) vatFlagsStmt = prepare("SELECT REGASIR,REGCOB FROM PARIVA WHERE CODIGO=1");
        ResultSet set = vatFlagsStmt.executeQuery();
        set.next();
        return set;
    }

    private void postVatRegister(XArray key, XDate date, XTime time, Boolean regAsir, boolean regCob) throws SQLException {
        Integer number = nextRegisterNumber(date);
        XArray keys = new XArray(1);
        keys.add(labelOf(key));
        if (invoiceBuilder == null) {
            invoiceBuilder = new InvoiceBuilder();
            invoiceBuilder.attach(this);
        }
        // Labels go in the first argument with the second null, the reverse of JobsInvoice.
        invoiceBuilder.generateInvoice(keys, null);
        invoiceBuilder.generate(keys, null, number, date, time, null, regAsir, regCob);
        SQLRow invoice = invoiceBuilder.nextRow();
        row.set("ANYO", invoice);
        row.set("SERIE", invoice);
        row.set("NUMERO", invoice);
        row.set("FECHA", date);
        pending = true;
    }

    /**
     * The note's label as InvoiceBuilder checks it against the stored note: its key, then its
     * customer, date, payment method, three discounts, carriage, packaging and total.
     */
    private XArray labelOf(XArray key) throws SQLException {
        if (noteStmt == null) noteStmt = prepare("SELECT CLIENTE,FECHA,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,PORTES,EMBALAJES,TOTALBARAN"
                + " FROM VENALBARANES WHERE ANYO=? AND SERIE=? AND NUMERO=?");
        // The first three key elements bind to ANYO, SERIE and NUMERO in that order.
        for (int i = 0; i < 3; i++) noteStmt.setObject(i + 1, key.get(i));
        ResultSet rs = noteStmt.executeQuery();
        // A vanished note stops the run with its key in the message; for example, key 1, X, 7 ends
        // the text with 1.X-7.
        if (!rs.next()) throw new SQLException("Se ha borrado un albarán: " + key.get(0) + "." + key.get(1) + "-" + key.get(2));
        XArray label = new XArray(key);
        // Appends the nine selected columns, so a three-part key yields a twelve-element label.
        for (int i = 1; i <= 9; i++) label.add(rs.getObject(i));
        return label;
    }

    private Integer nextRegisterNumber(XDate date) throws SQLException {
        if (numberSequence == null) {
            numberSequence = new FiscalYearResolver();
            numberSequence.attach(this);
        }
        return numberSequence.yearOf(date);
    }

    /**
     * Returns the result row on the first call after execute and null on every further call.
     */
    @Override
    public SQLRow nextRow() {
        boolean wasPending = pending;
        pending = false;
        return wasPending ? row : null;
    }

    @Override
    public void close() {
        closeQuietly(vatFlagsStmt);
        vatFlagsStmt = null;
        closeQuietly(noteStmt);
        noteStmt = null;
        closeQuietly(numberSequence);
        closeQuietly(invoiceBuilder);
    }

    private static final SQLRowType rowType = new SQLRowType();

    static {
        rowType.add("ANYO", Types.INTEGER);
        rowType.add("SERIE", Types.CHAR);
        rowType.add("NUMERO", Types.INTEGER);
        rowType.add("FECHA", Types.DATE);
    }
}
