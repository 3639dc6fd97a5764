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

/**
 * Invoices one delivery note at a caller-given date and time, and reports the key and date of the
 * resulting invoice.
 */
public class SalesDeliveryInvoice extends Procedure {
    private PreparedStatement vatFlagsStmt;
    private FiscalYearResolver numberSequence;
    private InvoiceBuilder invoiceBuilder;
    private boolean pending;
    private final SQLRow row = createRow(rowType);

    @Override
    public void execute(XArray args) throws SQLException {
        Iterator iterator = args.iterator();
        XArray primaryKeyValues = (XArray) iterator.next();
        // Date and time come from the caller here. JobsInvoice uses the clock instead.
        XDate date = XDate.get(iterator.next());
        XTime time = XTime.get(iterator.next());
        boolean asirFlag = (Boolean) iterator.next();
        assert !iterator.hasNext();
        ResultSet set = loadVatFlags();
        // The ternary's type is Boolean, so with asirFlag off, regAsir is passed as null rather
        // than false.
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
        keys.add(key);
        if (invoiceBuilder == null) {
            invoiceBuilder = new InvoiceBuilder();
            invoiceBuilder.attach(this);
        }
        // Delivery keys go in the first argument and the second is null. JobsInvoice does the
        // reverse.
        invoiceBuilder.generateInvoice(keys, null);
        invoiceBuilder.generate(keys, null, number, date, time, null, regAsir, regCob);
        SQLRow invoice = invoiceBuilder.nextRow();
        row.set("ANYO", invoice);
        row.set("SERIE", invoice);
        row.set("NUMERO", invoice);
        row.set("FECHA", date);
        // pending is set only after every step above succeeds, so a failed run hands out no new
        // row.
        pending = true;
    }

    private Integer nextRegisterNumber(XDate date) throws SQLException {
        if (numberSequence == null) {
            numberSequence = new FiscalYearResolver();
            numberSequence.attach(this);
        }
        return numberSequence.yearOf(date);
    }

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
