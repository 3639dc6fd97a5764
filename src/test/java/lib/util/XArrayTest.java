/*
 * XArray.valueOf holds its arguments in order. The typed getters convert whatever type an element
 * has, give null for a null element and throw when text does not fit. A single XArray passed to
 * valueOf stays one element instead of being spread.
 */
package lib.util;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import org.junit.jupiter.api.Test;

class XArrayTest {

    @Test
    void typedGettersConvertWhatProceduresReceive() {
        XArray a = XArray.valueOf(new BigDecimal("12.00"), "7", 3, " 1.5 ", "S", 0, 20240315, "08:30", null);
        assertEquals(12, a.getInteger(0));
        assertEquals(7, a.getInteger(1));
        assertEquals(new BigDecimal("3"), a.getBigDecimal(2));
        // The surrounding spaces are dropped before " 1.5 " is parsed.
        assertEquals(new BigDecimal("1.5"), a.getBigDecimal(3));
        // "S" reads as true and 0 as false.
        assertTrue(a.getBoolean(4));
        assertFalse(a.getBoolean(5));
        assertEquals(new XDate(20240315), a.getDate(6));
        // "08:30" is 08 h 30 min 00 s 000 ms, held as the integer 083000000, that is 83000000.
        assertEquals(new XTime(83000000), a.getTime(7));
        assertNull(a.getInteger(8));
        assertNull(a.getString(8));
        assertNull(a.getDate(8));
        assertThrows(NumberFormatException.class, () -> a.getInteger(4));
    }

    @Test
    void valueOfKeepsAnArrayArgumentAsOneElement() {
        XArray inner = XArray.valueOf(2024, "A", 15);
        XArray outer = XArray.valueOf(inner);
        assertEquals(1, outer.size());
        assertSame(inner, outer.getArray(0));
        int n = 0;
        // The cast lets the for-each loop hand out elements as XArray; the single inner array adds
        // 3.
        for (XArray x : (Iterable<XArray>) outer) {
            n += x.size();
        }
        assertEquals(3, n);
    }
}
