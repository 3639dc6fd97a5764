/*
 * Invoices one job through an InvoiceBuilder. execute takes the job key and a flag: the flag
 * decides whether PARIVA's REGASIR is passed on or replaced by null, while REGCOB is always
 * passed. postVatRegister stamps the current time, resolves a year for that date through
 * FiscalYearResolver, builds the job's label and has the builder generate the invoice. It then
 * fills a four-column result that nextRow returns once.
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

public class JobsInvoice extends Procedure {
    private PreparedStatement vatFlagsStmt;
    private PreparedStatement jobStmt;
    private FiscalYearResolver numberSequence;
    private InvoiceBuilder invoiceBuilder;
    private boolean pending;
    private final SQLRow row = createRow(rowType);

    @Override
    public void execute(XArray args) throws SQLException {
        Iterator iterator = args.iterator();
        XArray primaryKeyValues = (XArray) iterator.next();
        // A false flag sends null rather than false as regAsir, which is why postVatRegister takes
        // a Boolean.
        boolean asirFlag = (Boolean) iterator.next();
        assert !iterator.hasNext();
        ResultSet set = loadVatFlags();
        postVatRegister(primaryKeyValues, asirFlag ? set.getBoolean("REGASIR") : null, set.getBoolean("REGCOB"));
    }

    private ResultSet loadVatFlags() throws SQLException {
        // Reads the PARIVA row with CODIGO 1; the statement is prepared once and reused.
        if (vatFlagsStmt == null) vatFlagsStmt = prepare("SELECT REGASIR,REGCOB FROM PARIVA WHERE CODIGO=1");
        ResultSet set = vatFlagsStmt.executeQuery();
        set.next();
        return set;
    }

    private void postVatRegister(XArray key, Boolean regAsir, boolean regCob) throws SQLException {
        XArray keys = new XArray(1);
        keys.add(labelOf(key));
        // Date and time come from one clock reading, so they describe the same instant.
        long currentTimeMillis = System.currentTimeMillis();
        XDate date = new XDate(currentTimeMillis);
        XTime time = new XTime(currentTimeMillis);
        Integer number = nextRegisterNumber(date);
        if (invoiceBuilder == null) {
            invoiceBuilder = new InvoiceBuilder();
            invoiceBuilder.attach(this);
        }
        // The job labels go in the second argument with the first null, the reverse of
        // SalesDeliveryInvoice, which passes delivery-note labels first.
        invoiceBuilder.generateInvoice((XArray) null, keys);
        invoiceBuilder.generate(null, keys, number, date, time, null, regAsir, regCob);
        SQLRow invoice = invoiceBuilder.nextRow();
        row.set("ANYO", invoice);
        row.set("SERIE", invoice);
        row.set("NUMERO", invoice);
        row.set("FECHA", date);
        pending = true;
    }

    /**
     * The job's label as InvoiceBuilder checks it against the stored job: its key, then its customer, end date,
     * payment method, three discounts, fixed VAT type and amount, material and labour totals and prebill totals.
     */
    private XArray labelOf(XArray key) throws SQLException {
        if (jobStmt == null) jobStmt = prepare("SELECT CLIENTE,FECHAFIN,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,IVAFIJO,IMPORTEFAC,TOTALMAT,TOTALMOB,"
                + "PREFACMAT,PREFACMOB FROM TRABAJOS WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=?");
        // The first three key elements bind to ANYO, DEPARTAMENTO and NUMERO in that order.
        for (int i = 0; i < 3; i++) jobStmt.setObject(i + 1, key.get(i));
        ResultSet rs = jobStmt.executeQuery();
        // A vanished job stops the run with its key in the message; for example, key 1, X, 7 ends
        // the text with 1.X-7.
        if (!rs.next()) throw new SQLException("Se ha borrado un trabajo: " + key.get(0) + "." + key.get(1) + "-" + key.get(2));
        XArray label = new XArray(key);
        // Copies the twelve selected columns after the key, so a three-part key gives a
        // fifteen-element label.
        for (int i = 1; i <= 12; i++) label.add(rs.getObject(i));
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
     * Returns the result row on the first call after execute and null on every further call until
     * the next execute.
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
        closeQuietly(jobStmt);
        jobStmt = null;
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
