package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import lib.util.XArray;
import lib.util.XDate;

/**
 * The due dates of an invoice, by the payment terms of its payment method and of its client or
 * supplier: one due for each number of days in the terms (DIASVEN, "30 60 90"; none means one due
 * on the invoice date), moved out of the two vacation periods (from day/month to day/month, a
 * period may span the new year) to the day after the period, and then on to the next payment day
 * of the month (DFPAGO1, DFPAGO2; a day past the end of a month is its last day). The total is
 * shared out in equal parts rounded to cents, the last due taking what is left.
 */
public final class InvoiceCalculator {

    private InvoiceCalculator() {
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
