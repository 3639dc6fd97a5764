/*
 * XDate holds a day as an integer yyyyMMdd. It parses yyyy-MM-dd and dd/MM/yyyy only with all
 * digits present, and its formatters pad with zeros. It supports elapsed days, the day a year
 * before and the day before. get converts null, integers, text and Date values. Comparison and
 * equality go by day only, and setTime is refused.
 */
package lib.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.GregorianCalendar;
import org.junit.jupiter.api.Test;

class XDateTest {

    @Test
    void parsesBothLayoutsAndRejectsMalformedText() {
        assertEquals(20240315, new XDate("2024-03-15").getInt());
        assertEquals(20240315, new XDate("15/03/2024").getInt());
        // The month has to be two digits, so 3 is rejected.
        assertThrows(IllegalArgumentException.class, () -> new XDate("2024-3-15"));
        assertThrows(IllegalArgumentException.class, () -> new XDate("20240-3-15"));
        // 100000000 has nine digits, more than yyyyMMdd allows.
        assertThrows(IllegalArgumentException.class, () -> new XDate(100000000));
    }

    @Test
    void formatsWithLeadingZeros() {
        // 5010203 reads as year 501, month 02, day 03.
        XDate d = new XDate(5010203);
        assertEquals("03-02-0501", d.getDMY());
        assertEquals("0501-02-03", d.getYMD());
        // The two-digit layouts keep the last two digits of the year: 0501 gives 01.
        assertEquals("030201", d.getDDMMYY());
        assertEquals("010203", d.getYYMMDD());
        assertEquals("3 de Febrero de 501", d.getTextoFormal());
        assertEquals(501, d.getAnyo());
        assertEquals(2, d.getMes());
        assertEquals(3, d.getDia());
    }

    @Test
    void arithmeticAcrossYearsAndMonthEnds() {
        assertEquals(2, XDate.getElapsedDays(new XDate(20231231), new XDate(20240102)));
        // 2024 is a leap year, so the two years from 2024-01-01 add up to 366 + 365 = 731 days.
        assertEquals(366 + 365, XDate.getElapsedDays(new XDate(20240101), new XDate(20260101)));
        assertThrows(IllegalArgumentException.class,
                () -> XDate.getElapsedDays(new XDate(20240102), new XDate(20240101)));
        // From 28 Feb 2025 the result is 29 Feb 2024, the last day of that February, not the 28th.
        assertEquals(20240229, XDate.getAnyoAnterior(new XDate(20250228)).getInt());
        assertEquals(20231231, XDate.getFechaMenosUnDia(new XDate(20240101)).getInt());
    }

    @Test
    void convertsFromOtherValuesAndComparesByDayOnly() {
        assertNull(XDate.get(null));
        assertEquals(new XDate(20240315), XDate.get(20240315));
        assertEquals(new XDate(20240315), XDate.get("15-03-2024"));
        GregorianCalendar c = new GregorianCalendar(2024, 2, 15, 23, 59);
        // The 23:59 time of the Date is dropped, leaving the same day.
        assertEquals(new XDate(20240315), XDate.get(c.getTime()));
        assertTrue(new XDate(20240315).compareTo(new XDate(20240316)) < 0);
        // getTime is midnight, local time, at the start of that day.
        assertEquals(new XDate(20240315).getTime(), new GregorianCalendar(2024, 2, 15).getTimeInMillis());
        assertThrows(UnsupportedOperationException.class, () -> new XDate(20240315).setTime(0));
    }
}
