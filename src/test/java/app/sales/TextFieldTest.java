/*
 * Checks how the input fields turn typed text into values and when verify refuses them: the text
 * field's validator, decimal, date and integer lookup fields. Values set with setObject are
 * treated as not typed, and each field's constructor flags decide case or sign handling.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import lib.util.XDate;

/** The input fields: what they read from the text, and when they refuse to be left. */
class TextFieldTest {

    /** The validator runs only for typed text; its refusal keeps the field, its acceptance is kept. */
    @Test
    void validatorRunsOnTypedTextAndItsRefusalKeepsTheField() {
        // Typed "b" reads back as "B" in this field; the validator accepts only "A" and records
        // the report flag it was called with.
        TextField series = new TextField(3, true);
        List<Boolean> calls = new ArrayList<>();
        series.setValidator(report -> {
            calls.add(report);
            return "A".equals(series.getObject());
        });

        // A value set in code is not typed text, so verify passes without calling the validator.
        series.setObject("B");
        assertTrue(series.verify(true));
        assertTrue(calls.isEmpty());

        series.setText("b");
        assertEquals("B", series.getString());
        // "B" is not "A": refused, and the call is recorded.
        assertFalse(series.verify(true));
        series.setText("a");
        assertTrue(series.verify(true));
        // The second verify after "a" is accepted makes no new call, which is why only two calls
        // are recorded.
        assertTrue(series.verify(true));
        assertEquals(List.of(true, true), calls);

        // Even marked modified, a field with its validator disabled passes without a call.
        series.setModified(true);
        series.setValidatorEnabled(false);
        assertTrue(series.verify(true));
        assertEquals(2, calls.size());
    }

    @Test
    void decimalFieldReadsCommaOrPointAndRefusesNegativesUnlessSigned() {
        DecimalField amount = new DecimalField(9, 2);
        // Text with both a point and a comma is refused.
        amount.setText("1.234,5");
        assertFalse(amount.verify(false));
        // "2,345" rounds to two places as 2.35; "7.1" reads with the point and is scaled to 7.10.
        amount.setText("2,345");
        assertEquals(new BigDecimal("2.35"), amount.getDecimal());
        amount.setText("7.1");
        assertEquals(new BigDecimal("7.10"), amount.getDecimal());
        amount.setObject(new BigDecimal("-3"));
        assertFalse(amount.verify(false));

        // The third argument allows a sign; the text shows the comma decimal, as in "-3,00".
        DecimalField balance = new DecimalField(9, 2, true);
        balance.setObject(new BigDecimal("-3"));
        assertEquals("-3,00", balance.getText());
        assertTrue(balance.verify(false));
    }

    @Test
    void dateFieldReadsDayMonthYearAndRefusesADayThatDoesNotExist() {
        DateField date = new DateField();
        // Day, month and a two-digit year: "5/3/24" is 5 March 2024, as is the eight-digit
        // "05032024"; empty text gives no date.
        date.setText("5/3/24");
        assertEquals(new XDate(20240305), date.getDate());
        date.setText("05032024");
        assertEquals(new XDate(20240305), date.getDate());
        date.setText("");
        assertNull(date.getDate());
        date.setText("31-02-2024");
        assertFalse(date.verify(false));
    }

    @Test
    void lookupFieldReadsAnIntegerAndTakesDigitsOnly() {
        LookupField code = new LookupField(4);
        // Only digits are kept, so "12a-3" reads 123 and the minus is dropped; the second field,
        // built with true, keeps the sign of "-7".
        code.setText("12a-3");
        assertEquals(Integer.valueOf(123), code.getInteger());
        LookupField account = new LookupField(4, true);
        account.setText("-7");
        assertEquals(Integer.valueOf(-7), account.getObject());
    }
}
