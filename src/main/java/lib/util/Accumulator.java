package lib.util;

import java.math.BigDecimal;

/**
 * Running sum of amounts, starting from a given value.
 */
public class Accumulator {

    private BigDecimal total;

    public Accumulator(BigDecimal start) {
        total = start;
    }

    public void add(BigDecimal amount) {
        total = total.add(amount);
    }

    public BigDecimal getTotal() {
        return total;
    }

    /**
     * The total of acc, or null when there is no accumulator.
     */
    public static BigDecimal totalOf(Accumulator acc) {
        return acc == null ? null : acc.total;
    }
}
