/*
 * XTime holds a time of day as an integer hhmmssSSS. It parses hh:mm, hh:mm:ss and hh:mm:ss.SSS
 * with two-digit fields and rejects values out of range. get converts null, XTime, integers, text
 * and Date values. Times order by time of day, and getTime gives milliseconds that can be
 * subtracted to get a duration.
 */
package lib.util;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.GregorianCalendar;
import org.junit.jupiter.api.Test;

class XTimeTest {

    @Test
    void parsesTheTextLayoutsAndRejectsMalformedTimes() {
        // 08:30 becomes 08 30 00 000, that is 83000000.
        assertEquals(83000000, new XTime("08:30").getInt());
        assertEquals(235959000, new XTime("23:59:59").getInt());
        // 10:15:02.250 becomes 10 15 02 250, that is 101502250.
        assertEquals(101502250, new XTime("10:15:02.250").getInt());
        // Rejected in turn: a single-digit hour, hour 24, minute 60, second 61, no minutes, and
        // non-digits.
        for (String bad : new String[]{"8:30", "24:00", "12:60", "12:30:61", "12", "ab:cd"}) {
            assertThrows(IllegalArgumentException.class, () -> new XTime(bad), bad);
        }
        // 240000000 would be 24:00, past the last valid value 235959999.
        assertThrows(IllegalArgumentException.class, () -> new XTime(240000000));
        assertThrows(IllegalArgumentException.class, () -> new XTime(-1));
    }

    @Test
    void getConvertsStoredValues() {
        assertNull(XTime.get(null));
        XTime t = new XTime(91505000);
        // An XTime passed to get comes back as the same object.
        assertSame(t, XTime.get(t));
        assertEquals(t, XTime.get(91505000));
        assertEquals(t, XTime.get("09:15:05"));
        GregorianCalendar c = new GregorianCalendar(2024, 5, 1, 9, 15, 5);
        // Only the time of day of the Date counts; 1 June 2024 is dropped.
        assertEquals(t, XTime.get(c.getTime()));
        assertEquals(9, t.getHora());
        assertEquals(15, t.getMinuto());
        assertEquals(5, t.getSegundo());
        assertEquals("09:15", t.getHM());
        assertEquals("09:15:05", t.toString());
    }

    @Test
    void orderAndElapsedMillisFollowTheTimeOfDay() {
        XTime start = new XTime("08:00");
        XTime end = new XTime("16:30");
        assertTrue(start.compareTo(end) < 0);
        assertTrue(new XTime(235959999).compareTo(end) > 0);
        assertEquals(0, new XTime(0).compareTo(new XTime("00:00")));
        // As the time record report computes hours worked.
        BigDecimal hours = new BigDecimal(end.getTime() - start.getTime())
                .divide(new BigDecimal(3600000), 2, RoundingMode.HALF_UP);
        // 16:30 minus 08:00 is 30 600 000 ms; divided by 3 600 000 and rounded to two places, that
        // is 8.50.
        assertEquals(new BigDecimal("8.50"), hours);
        // Seconds count in equality, so 08:00 and 08:00:01 differ.
        assertNotEquals(new XTime("08:00"), new XTime("08:00:01"));
        // Equal times hash alike whether built from text or from the integer.
        assertEquals(new XTime("08:00").hashCode(), new XTime(80000000).hashCode());
    }
}
