package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import bd4.jdbc.Procedure;
import lib.util.XArray;
import lib.util.XDate;

/**
 * The due dates of an invoice, by the payment terms of its payment method and of its client or
 * supplier: one due for each number of days in the terms (DIASVEN, "30 60 90"; none means one due
 * on the invoice date), moved out of the two vacation periods (from day/month to day/month, a
 * period may span the new year) to the day after the period, and then on to the next payment day
 * of the month (DFPAGO1, DFPAGO2; a day past the end of a month is its last day). The total is
 * shared out in equal parts rounded to cents, the last due taking what is left.
 * <p>
 * As a procedure it keeps the collections (COBROS, linked to the issued VAT record in COBROSIVA) of
 * an issued invoice: {@code ("INSERT", ANYO, SERIE, NUMERO, CONCOD, CAMBIO, total, DOCUMENTO,
 * FECHADOC, FORMAPAGO, DFPAGO1, DFPAGO2)}, where a list of dues (date, amount) may stand for the
 * two payment days, and {@code ("DELETE", ANYO, SERIE, NUMERO)}. The collections are written
 * through {@link CollectionEditor}, which keeps the client's pending amount.
 */
public class InvoiceCalculator extends Procedure {

    private CollectionEditor collections;
    private PreparedStatement termsStatement;
    private PreparedStatement linkStatement;
    private PreparedStatement linkedStatement;
    private PreparedStatement unlinkStatement;

    @Override
    public void execute(XArray args) throws SQLException {
	if (collections == null) {
	    collections = new CollectionEditor();
	    collections.attach(this);
	}
	if ("DELETE".equals(args.get(0))) {
	    for (Object code : linkedCollections(args.get(1), args.get(2), args.get(3))) {
		if (collections.find(code))
		    collections.delete();
	    }
	    return;
	}
	Integer client = (Integer) args.get(4);
	XArray dues = args.size() > 11 ? dueDates(client, (XDate) args.get(8), (BigDecimal) args.get(6),
		(Integer) args.get(9), (Integer) args.get(10), (Integer) args.get(11)) : (XArray) args.get(10);
	if (linkStatement == null)
	    linkStatement = prepareInsert("COBROSIVA", "ANYO", "SERIE", "NUMERO", "COBRO");
	for (Object entry : dues) {
	    XArray due = (XArray) entry;
	    collections.clear();
	    collections.setValue("CLIENTE", client);
	    collections.setValue("SITUACION", "0");
	    collections.setValue("FECHAVEN", due.get(0));
	    collections.setValue("DOCUMENTO", args.get(7));
	    collections.setValue("FORMAPAGO", args.get(9));
	    collections.setValue("CAMBIO", args.get(5));
	    collections.setValue("IMPORTE", due.get(1));
	    collections.insert();
	    linkStatement.setObject(1, args.get(1));
	    linkStatement.setObject(2, args.get(2));
	    linkStatement.setObject(3, args.get(3));
	    linkStatement.setObject(4, collections.getRow().get("CODIGO"));
	    linkStatement.executeUpdate();
	}
    }

    /** The collections linked to the issued record, whose links are removed. */
    private List<Object> linkedCollections(Object year, Object series, Object number) throws SQLException {
	if (linkedStatement == null) {
	    linkedStatement = prepare("SELECT COBRO FROM COBROSIVA WHERE ANYO=? AND SERIE=? AND NUMERO=?");
	    unlinkStatement = prepare("DELETE FROM COBROSIVA WHERE ANYO=? AND SERIE=? AND NUMERO=?");
	}
	return takeLinks(linkedStatement, unlinkStatement, year, series, number);
    }

    /** The codes that the first statement reads for the record's key; the second removes their links. */
    static List<Object> takeLinks(PreparedStatement linked, PreparedStatement unlink, Object year, Object series,
	    Object number) throws SQLException {
	List<Object> codes = new ArrayList<>();
	for (PreparedStatement st : new PreparedStatement[] {linked, unlink}) {
	    st.setObject(1, year);
	    st.setObject(2, series);
	    st.setObject(3, number);
	}
	try (ResultSet rs = linked.executeQuery()) {
	    while (rs.next())
		codes.add(rs.getObject(1));
	}
	unlink.executeUpdate();
	return codes;
    }

    /** The dues by the terms of the payment method and the client's vacations. */
    private XArray dueDates(Integer client, XDate date, BigDecimal total, Integer paymentForm,
	    Integer paymentDay1, Integer paymentDay2) throws SQLException {
	if (termsStatement == null)
	    termsStatement = prepare("SELECT F.TIPO,F.DIASVEN,C.VACINID1,C.VACINIM1,C.VACFIND1,C.VACFINM1,C.VACINID2,"
		    + "C.VACINIM2,C.VACFIND2,C.VACFINM2 FROM CLIENTES C,FORMASPAGO F WHERE C.CODIGO=? AND F.CODIGO=?");
	termsStatement.setObject(1, client);
	termsStatement.setObject(2, paymentForm);
	try (ResultSet rs = termsStatement.executeQuery()) {
	    if (!rs.next())
		throw new SQLException("No existe el cliente " + client + " o su forma de pago.");
	    Integer[] vacations = new Integer[8];
	    for (int i = 0; i < 8; i++)
		vacations[i] = (Integer) rs.getObject(i + 3);
	    return computeDueDates(date, total, rs.getInt(1), rs.getString(2), vacations[0], vacations[1],
		    vacations[2], vacations[3], vacations[4], vacations[5], vacations[6], vacations[7],
		    paymentDay1, paymentDay2);
	}
    }

    @Override
    public void close() {
	closeQuietly(termsStatement);
	closeQuietly(linkStatement);
	closeQuietly(linkedStatement);
	closeQuietly(unlinkStatement);
	termsStatement = linkStatement = linkedStatement = unlinkStatement = null;
	closeQuietly(collections);
	collections = null;
	super.close();
    }

    /**
     * Each entry of the result is an XArray holding the due date (XDate) and its amount
     * (BigDecimal). The kind of payment does not change the dates.
     */
    public static XArray computeDueDates(XDate date, BigDecimal total, int paymentType, String days,
	    Integer vacStartDay1, Integer vacStartMonth1, Integer vacEndDay1, Integer vacEndMonth1,
	    Integer vacStartDay2, Integer vacStartMonth2, Integer vacEndDay2, Integer vacEndMonth2,
	    Integer paymentDay1, Integer paymentDay2) {
	List<Integer> terms = new ArrayList<>();
	if (days != null)
	    for (String part : days.split("\\D+"))
		if (!part.isEmpty())
		    terms.add(Integer.valueOf(part));
	if (terms.isEmpty())
	    terms.add(0);
	int[][] vacations = {
	    period(vacStartDay1, vacStartMonth1, vacEndDay1, vacEndMonth1),
	    period(vacStartDay2, vacStartMonth2, vacEndDay2, vacEndMonth2)};
	TreeSet<Integer> paymentDays = new TreeSet<>();
	for (Integer day : new Integer[] {paymentDay1, paymentDay2})
	    if (day != null && day.intValue() >= 1 && day.intValue() <= 31)
		paymentDays.add(day);

	BigDecimal amount = total == null ? Amounts.ZERO : total;
	BigDecimal share = amount.divide(BigDecimal.valueOf(terms.size()), 2, RoundingMode.HALF_UP);
	BigDecimal left = amount;
	LocalDate start = LocalDate.of(date.getAnyo(), date.getMes(), date.getDia());
	XArray dues = new XArray();
	for (int i = 0; i < terms.size(); i++) {
	    LocalDate due = adjust(start.plusDays(terms.get(i)), vacations, paymentDays);
	    BigDecimal part = i == terms.size() - 1 ? left : share;
	    left = left.subtract(part);
	    XArray entry = new XArray();
	    entry.add(new XDate(due.getYear() * 10000 + due.getMonthValue() * 100 + due.getDayOfMonth()));
	    entry.add(part);
	    dues.add(entry);
	}
	return dues;
    }

    /** {start month*100+day, end month*100+day}, or null when the period is not complete. */
    private static int[] period(Integer startDay, Integer startMonth, Integer endDay, Integer endMonth) {
	if (startDay == null || startMonth == null || endDay == null || endMonth == null)
	    return null;
	return new int[] {startMonth * 100 + startDay, endMonth * 100 + endDay};
    }

    private static LocalDate adjust(LocalDate due, int[][] vacations, TreeSet<Integer> paymentDays) {
	// Leaving a vacation may land on a payment day inside the other one: a few rounds settle it.
	for (int round = 0; round < 4; round++) {
	    LocalDate before = due;
	    for (int[] vacation : vacations)
		due = afterVacation(due, vacation);
	    due = toPaymentDay(due, paymentDays);
	    if (due.equals(before))
		break;
	}
	return due;
    }

    private static LocalDate afterVacation(LocalDate due, int[] vacation) {
	if (vacation == null)
	    return due;
	int day = due.getMonthValue() * 100 + due.getDayOfMonth();
	boolean inside = vacation[0] <= vacation[1] ? day >= vacation[0] && day <= vacation[1]
		: day >= vacation[0] || day <= vacation[1];
	if (!inside)
	    return due;
	LocalDate end = dayOf(due.getYear(), vacation[1] / 100, vacation[1] % 100);
	if (end.isBefore(due))
	    end = dayOf(due.getYear() + 1, vacation[1] / 100, vacation[1] % 100);
	return end.plusDays(1);
    }

    private static LocalDate toPaymentDay(LocalDate due, TreeSet<Integer> paymentDays) {
	if (paymentDays.isEmpty())
	    return due;
	for (Integer day : paymentDays) {
	    LocalDate candidate = dayOf(due.getYear(), due.getMonthValue(), day);
	    if (!candidate.isBefore(due))
		return candidate;
	}
	LocalDate next = due.withDayOfMonth(1).plusMonths(1);
	return dayOf(next.getYear(), next.getMonthValue(), paymentDays.first());
    }

    /** The day of the month, or the month's last day when it has fewer days. */
    private static LocalDate dayOf(int year, int month, int day) {
	LocalDate first = LocalDate.of(year, month, 1);
	return first.withDayOfMonth(Math.min(day, first.lengthOfMonth()));
    }
}
