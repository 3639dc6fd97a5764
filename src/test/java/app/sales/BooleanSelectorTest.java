/*
 * Checks that a ConditionalField keeps one amount in whichever of two DecimalFields a
 * BooleanSelector picks: TRUE puts it in the first, selecting index 1 moves it to the second, and
 * a null choice leaves the amount reading null.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/** An amount entered once and kept in the debit or the credit column, as the debit choice says. */
class BooleanSelectorTest {

    @Test
    void amountMovesToTheColumnThatTheChoiceSelects() {
        DecimalField debit = new DecimalField(9, 2);
        DecimalField credit = new DecimalField(9, 2);
        BooleanSelector isDebit = new BooleanSelector();
        ConditionalField amount = new ConditionalField(isDebit, debit, credit);

        isDebit.setObject(Boolean.TRUE);
        // The 10 entered here reads back as 10.00 from the field it lands in.
        amount.setObject(new BigDecimal("10"));
        assertEquals(new BigDecimal("10.00"), debit.getDecimal());
        assertNull(credit.getDecimal());

        // Changing the choice by index rather than by value still moves the stored amount,
        // emptying the debit field while the conditional field keeps reading 10.00.
        isDebit.setSelectedIndex(1);
        assertEquals(new BigDecimal("10.00"), credit.getDecimal());
        assertNull(debit.getDecimal());
        assertEquals(new BigDecimal("10.00"), amount.getObject());

        isDebit.setObject(null);
        assertNull(amount.getObject());
    }
}
