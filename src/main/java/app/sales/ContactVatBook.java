package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import lib.util.XArray;
import lib.util.XDate;

/**
 * Keeps the payments (PAGOS, linked to the received VAT record in PAGOSIVA) of a supplier's or
 * creditor's invoice, and the contact's pending amount with them:
 * {@code ("INSERT", ANYO, SERIE, NUMERO, CONTIP, CONCOD, TRIBPDTENV, CAMBIO, total, DOCUMENTO,
 * FECHADOC, FORMAPAGO, DFPAGO1, DFPAGO2)}, where a list of dues (date, amount) may stand for the
 * two payment days, and {@code ("DELETE", ANYO, SERIE, NUMERO)}. Only pending payments are removed.
 */
public class ContactVatBook extends Procedure {

    private AbstractLineEditor payments;
    private PendingAmountUpdater pendingAmounts;
    private PreparedStatement termsStatement;
    private PreparedStatement linkStatement;
    private PreparedStatement linkedStatement;
    private PreparedStatement unlinkStatement;

    /** The dues by the payment terms and the payment days, as {@link InvoiceCalculator} shares them. */
    public static XArray computeDueDates(XDate date, BigDecimal total, int paymentType, String days,
	    Integer paymentDay1, Integer paymentDay2) {
	return InvoiceCalculator.computeDueDates(date, total, paymentType, days, null, null, null, null,
		null, null, null, null, paymentDay1, paymentDay2);
    }

    @Override
    public void execute(XArray args) throws SQLException {
	if (payments == null) {
	    payments = new AbstractLineEditor() {
		@Override
		public void defineTable() {
		    setTable("PAGOS", "CODIGO", true);
		}
	    };
	    payments.attach(this);
	    pendingAmounts = new PendingAmountUpdater();
	    pendingAmounts.attach(this);
	}
	if ("DELETE".equals(args.get(0))) {
	    for (Object code : linkedPayments(args.get(1), args.get(2), args.get(3))) {
		if (!payments.find(code))
		    continue;
		SQLRow row = payments.getBufferRow();
		if (!"0".equals(row.getString("SITUACION")))
		    throw new SQLException("Sólo se pueden borrar los pagos pendientes.");
		payments.delete();
		pendingAmounts.addPendingAmount(row.getString("CONTIP"), row.getInteger("CONCOD"),
			row.getBigDecimal("CAMBIO"), row.getBigDecimal("IMPORTE").negate());
	    }
	    return;
	}
	String contactType = (String) args.get(4);
	Integer contact = (Integer) args.get(5);
	XArray dues = args.size() > 13 ? dueDates((XDate) args.get(10), (BigDecimal) args.get(8),
		(Integer) args.get(11), (Integer) args.get(12), (Integer) args.get(13)) : (XArray) args.get(12);
	if (linkStatement == null)
	    linkStatement = prepareInsert("PAGOSIVA", "ANYO", "SERIE", "NUMERO", "PAGO", "TRIBPDTENV");
	for (Object entry : dues) {
	    XArray due = (XArray) entry;
	    payments.clear();
	    payments.setValue("CONTIP", contactType);
	    payments.setValue("CONCOD", contact);
	    payments.setValue("SITUACION", "0");
	    payments.setValue("FECHAVEN", due.get(0));
	    payments.setValue("DOCUMENTO", args.get(9));
	    payments.setValue("FORMAPAGO", args.get(11));
	    payments.setValue("CAMBIO", args.get(7));
	    payments.setValue("IMPORTE", due.get(1));
	    payments.insert();
	    pendingAmounts.addPendingAmount(contactType, contact, (BigDecimal) args.get(7), (BigDecimal) due.get(1));
	    linkStatement.setObject(1, args.get(1));
	    linkStatement.setObject(2, args.get(2));
	    linkStatement.setObject(3, args.get(3));
	    linkStatement.setObject(4, payments.getRow().get("CODIGO"));
	    linkStatement.setObject(5, args.get(6));
	    linkStatement.executeUpdate();
	}
    }

    /** The payments linked to the received record, whose links are removed. */
    private List<Object> linkedPayments(Object year, Object series, Object number) throws SQLException {
	if (linkedStatement == null) {
	    linkedStatement = prepare("SELECT PAGO FROM PAGOSIVA WHERE ANYO=? AND SERIE=? AND NUMERO=?");
	    unlinkStatement = prepare("DELETE FROM PAGOSIVA WHERE ANYO=? AND SERIE=? AND NUMERO=?");
	}
	return InvoiceCalculator.takeLinks(linkedStatement, unlinkStatement, year, series, number);
    }

    /** The dues by the terms of the payment method. */
    private XArray dueDates(XDate date, BigDecimal total, Integer paymentForm, Integer paymentDay1,
	    Integer paymentDay2) throws SQLException {
	if (termsStatement == null)
	    termsStatement = prepare("SELECT TIPO,DIASVEN FROM FORMASPAGO WHERE CODIGO=?");
	termsStatement.setObject(1, paymentForm);
	try (ResultSet rs = termsStatement.executeQuery()) {
	    if (!rs.next())
		throw new SQLException("No existe la forma de pago " + paymentForm + ".");
	    return computeDueDates(date, total, rs.getInt(1), rs.getString(2), paymentDay1, paymentDay2);
	}
    }

    @Override
    public void close() {
	closeQuietly(termsStatement);
	closeQuietly(linkStatement);
	closeQuietly(linkedStatement);
	closeQuietly(unlinkStatement);
	termsStatement = linkStatement = linkedStatement = unlinkStatement = null;
	closeQuietly(payments);
	closeQuietly(pendingAmounts);
	payments = null;
	pendingAmounts = null;
	super.close();
    }
}
