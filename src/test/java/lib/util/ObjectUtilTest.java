/*
 * ObjectUtil.equal treats two nulls as equal and a null and a value as different. It compares
 * BigDecimal by value regardless of scale and XDate by day. An Integer and a Long are not equal,
 * while the text "7" equals the integer 7.
 */
package lib.util;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import org.junit.jupiter.api.Test;

class ObjectUtilTest {

    @Test
    void equalIsNullSafeAndComparesAmountsByValue() {
        assertTrue(ObjectUtil.equal(null, null));
        assertFalse(ObjectUtil.equal(null, 0));
        assertFalse(ObjectUtil.equal("A", null));
        assertTrue(ObjectUtil.equal(new BigDecimal("0.00"), BigDecimal.ZERO));
        assertFalse(ObjectUtil.equal(new BigDecimal("1.10"), new BigDecimal("1.01")));
        assertTrue(ObjectUtil.equal(new XDate(20240315), new XDate("2024-03-15")));
        assertFalse(ObjectUtil.equal(1, 1L));
        assertTrue(ObjectUtil.equal("7", 7));
    }
}
