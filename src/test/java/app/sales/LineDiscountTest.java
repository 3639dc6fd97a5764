/*
 * Checks calculations that need no database. It covers three field discounts combining into the
 * bound DESCUENTO value, the formatting of a discount for a form and for print, net prices from
 * VAT-included prices, rounding of amounts, and Spanish amounts in words.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * The discount of a line with three discounts, as the line forms bind it to DESCUENTO and as the
 * printed invoice shows it, and the amounts that go with it.
 */
class LineDiscountTest {

    @Test
    void threeDiscountsCombineIntoTheLineDiscount() {
        DecimalField d1 = new DecimalField(4, 2), d2 = new DecimalField(4, 2), d3 = new DecimalField(4, 2);
        DiscountCalculator discount = new DiscountCalculator(d1, d2, d3);
        DataRow row = new DataRow("DESCUENTO", "DTO1", "DTO2", "DTO3");
        row.bind("DESCUENTO", discount);
        row.bind("DTO1", d1);
        row.bind("DTO2", d2);
        row.bind("DTO3", d3);
        // clear() comes after all four bindings, so the fields start cleared before d1 and d2 are
        // set; d3 is never set.
        row.clear();
        d1.setObject(new BigDecimal(10));
        d2.setObject(new BigDecimal(5));
        // The discounts compound rather than add: 100 less 10% is 90, and 5% of 90 is 4.50, giving
        // 85.50. That is a combined 14.50, not 15.
        assertEquals(0, new BigDecimal("14.50").compareTo((BigDecimal) row.getValue("DESCUENTO")));
        assertEquals("10 + 5", DiscountCalculator.formatDiscount(row, false));

        DataRow printed = new DataRow("DESCUENTO");
        printed.set("DESCUENTO", new BigDecimal("2.50"));
        // For print, trailing zeros are dropped and a comma is used: 2.50 becomes 2,5. A zero
        // discount gives null, not 0.
        assertEquals("2,5", DiscountCalculator.formatDiscount(printed, true));
        printed.set("DESCUENTO", BigDecimal.ZERO);
        assertNull(DiscountCalculator.formatDiscount(printed, true));
    }

    @Test
    void vatIncludedPricesAndRoundedAmounts() {
        // The VAT is taken out of the price: 121 / 1.21 = 100.00, and 10 / 1.21 = 8.264…, which at
        // 2 decimals is 8.26.
        assertEquals(0, new BigDecimal("100.00").compareTo(AmountMath.netPrice(new BigDecimal(121), new BigDecimal(21), 2)));
        assertEquals(0, new BigDecimal("8.26").compareTo(AmountMath.netPrice(new BigDecimal(10), new BigDecimal(21), 2)));
        assertEquals(0, new BigDecimal("3.71").compareTo(Amounts.round(new BigDecimal("3.705"))));
    }

    @Test
    void amountsInWordsForReceipts() {
        assertEquals("un", NumberWords.toWords(1));
        // Short forms are used: un, veintiún, ciento un. 100 alone is cien, and a million is un
        // millón but two are dos millones.
        assertEquals("veintiún", NumberWords.toWords(21));
        assertEquals("cien", NumberWords.toWords(100));
        assertEquals("ciento un", NumberWords.toWords(101));
        assertEquals("mil doscientos treinta y cuatro", NumberWords.toWords(1234));
        assertEquals("veintiún mil quinientos", NumberWords.toWords(21500));
        assertEquals("dos millones cien mil", NumberWords.toWords(2100000));
        assertEquals("un millón", NumberWords.toWords(1000000));
    }
}
