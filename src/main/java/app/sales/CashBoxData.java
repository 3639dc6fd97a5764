/*
 * Unpacks one positional parameter array into package-visible fields describing a cash register
 * session: location, operator, ticket and invoice counters, open/close/last dates and times,
 * status flags and a nested details array. The constructor takes the elements strictly in
 * sequence, so the sender's element order must match the order of the assignments below.
 */
package app.sales;

import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/* package */ class CashBoxData {
    /* package */ Integer warehouse, registerNumber;
    /* package */ String operatorName;
    /* package */ Integer ticketCount, ticketFirst, ticketLast,
                          invoiceCount, invoiceLast;
    /* package */ XDate openDate, closeDate, lastDate;
    /* package */ XDate openTime, closeTime, lastTime;
    /* package */ String salespersonName, bankName;
    /* package */ boolean cashOpen, cashClosed, printed, exported, reconciled, locked;
    /* package */ Boolean approved;
    /* package */ XArray details;

    /* package */ CashBoxData(XArray p) {
        // The read order (for example openDate, openTime, closeDate) differs from the field
        // declaration order. Each cast fails with ClassCastException if an element has a different
        // type.
        Iterator i = p.iterator();
        warehouse = (Integer)i.next();
        registerNumber = (Integer)i.next();
        operatorName = (String)i.next();
        ticketCount = (Integer)i.next();
        ticketFirst = (Integer)i.next();
        ticketLast = (Integer)i.next();
        invoiceCount = (Integer)i.next();
        invoiceLast = (Integer)i.next();
        openDate = XDate.get(i.next());
        openTime = XDate.get(i.next());
        closeDate = XDate.get(i.next());
        closeTime = XDate.get(i.next());
        lastDate = XDate.get(i.next());
        lastTime = XDate.get(i.next());
        // Unboxing into a primitive boolean throws NullPointerException on a null element.
        // approved stays a Boolean, so it is the only flag that can hold null.
        cashOpen = (Boolean)i.next();
        cashClosed = (Boolean)i.next();
        printed = (Boolean)i.next();
        salespersonName = (String)i.next();
        bankName = (String)i.next();
        exported = (Boolean)i.next();
        reconciled = (Boolean)i.next();
        approved = (Boolean)i.next();
        details = (XArray)i.next();
        locked = (Boolean)i.next();
        assert !i.hasNext();
    }
}
