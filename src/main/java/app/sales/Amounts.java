package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The decimal constants that amounts, prices, units and percentages are computed with, and the
 * rounding of a currency amount.
 */
public final class Amounts {

    public static final BigDecimal ZERO = BigDecimal.ZERO;
    public static final BigDecimal ONE = BigDecimal.ONE;
    /** The quantity that units left empty take: one. */
    public static final BigDecimal QUANTITY = BigDecimal.ONE;
    /** The base of a percentage: a rate of 21 is 21/100. */
    public static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    /** A monthly amount times this gives the yearly amount. */
    public static final BigDecimal MONTHS_PER_YEAR = BigDecimal.valueOf(12);
    /** Articles keep their volume in litres; orders show it in cubic metres. */
    public static final BigDecimal VOLUME_DIVISOR = BigDecimal.valueOf(1000);

    private Amounts() {
    }

    /** A currency amount rounded half up to cents; null stays null. */
    public static BigDecimal round(BigDecimal amount) {
	return amount == null ? null : amount.setScale(2, RoundingMode.HALF_UP);
    }
}
