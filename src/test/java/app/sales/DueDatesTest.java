package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import lib.util.XArray;
import lib.util.XDate;

/**
 * The due dates of an invoice by its payment terms, and the tax rules that the invoices follow:
 * the regime codes and the oldest operation date that a registration may carry.
 */
class DueDatesTest {

    private static XArray dues(int date, String total, String days, Integer pay1, Integer pay2, Integer... vacation) {
        Integer[] v = new Integer[8];
        System.arraycopy(vacation, 0, v, 0, vacation.length);
        return InvoiceCalculator.computeDueDates(new XDate(date), new BigDecimal(total), 1, days,
                v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], pay1, pay2);
    }

    private static void assertDue(XArray due, int date, String amount) {
        assertEquals(new XDate(date), due.get(0));
        assertEquals(0, new BigDecimal(amount).compareTo((BigDecimal) due.get(1)), due.toString());
    }

    @Test
    void termsShareTheTotalAndTheLastDueTakesTheCents() {
        XArray result = dues(20240115, "100", "30,60,90", null, null);
        assertEquals(3, result.size());
        assertDue((XArray) result.get(0), 20240214, "33.33");
        assertDue((XArray) result.get(1), 20240315, "33.33");
        assertDue((XArray) result.get(2), 20240414, "33.34");
        // No terms: one due on the invoice date.
        result = dues(20240115, "50", null, null, null);
        assertEquals(1, result.size());
        assertDue((XArray) result.get(0), 20240115, "50");
    }

    @Test
    void duesMoveToThePaymentDayAndOutOfVacation() {
        // Day 14 Feb goes on to the payment day 25; 5 Mar to 10 Mar; a payment day 31 is the last day of April.
        assertDue((XArray) dues(20240115, "10", "30", 10, 25).get(0), 20240225, "10");
        assertDue((XArray) dues(20240204, "10", "30", 25, 10).get(0), 20240310, "10");
        assertDue((XArray) dues(20240401, "10", "5", 31, null).get(0), 20240430, "10");
        // August is vacation: 10 Aug goes to 1 Sep, then on to the payment day 5.
        assertDue((XArray) dues(20240711, "10", "30", null, null, 1, 8, 31, 8).get(0), 20240901, "10");
        assertDue((XArray) dues(20240711, "10", "30", 5, null, 1, 8, 31, 8).get(0), 20240905, "10");
        // A period across the new year: 28 Dec goes to 8 Jan.
        assertDue((XArray) dues(20241128, "10", "30", null, null, 20, 12, 7, 1).get(0), 20250108, "10");
    }

    @Test
    void taxIdsOfPersonsAndCompanies() {
        assertTrue(TaxIdUtil.isValid("12345678Z") && TaxIdUtil.isValid("X1234567L") && TaxIdUtil.isValid("B12345674"));
        assertFalse(TaxIdUtil.isValid("12345678A") || TaxIdUtil.isValid("B12345675") || TaxIdUtil.isValid(null));
        assertTrue(TaxIdUtil.isNaturalPerson("12345678Z") && TaxIdUtil.isNaturalPerson("X1234567L"));
        assertFalse(TaxIdUtil.isNaturalPerson("B12345674"));
    }

    @Test
    void regimeCodesAndOperationDateLimit() {
        assertTrue(VatConfig.isVeriFactuCode(1));
        assertTrue(VatConfig.isTicketBaiCode(4) && VatConfig.isSiiCode(4));
        assertFalse(VatConfig.isSiiCode(2) || VatConfig.isTicketBaiCode(3) || VatConfig.isVeriFactuCode(null));
        // Up to day 16 an operation of the month before is kept; later, only one of the same month.
        assertEquals(new XDate(20240120), VatConfig.computeDueDateFrom(null, new XDate(20240210), new XDate(20240120)));
        assertEquals(new XDate(20240220), VatConfig.computeDueDateFrom(null, new XDate(20240220), new XDate(20240120)));
        assertEquals(new XDate(20231220), VatConfig.computeDueDateFrom(null, new XDate(20240110), new XDate(20231220)));
        // A lock date on or after the operation gives the registration date.
        assertEquals(new XDate(20240210), VatConfig.computeDueDateFrom(new XDate(20240120), new XDate(20240210), new XDate(20240120)));
    }
}
