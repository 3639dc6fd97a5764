package app.sales;

import java.math.BigDecimal;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import lib.util.ValueSource;

/**
 * The VAT percentage of an amount column, shown over the column. A lookup of the VAT series sets
 * the percentage that the series gives.
 */
public class VatRateField extends JLabel implements ValueSource {

    private BigDecimal rate;

    public VatRateField(BigDecimal rate) {
        setHorizontalAlignment(SwingConstants.RIGHT);
        setObject(rate);
    }

    public BigDecimal getRate() {
        return rate;
    }

    @Override
    public Object getObject() {
        return rate;
    }

    @Override
    public void setObject(Object value) {
        rate = value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
        setText(rate == null ? "" : rate.stripTrailingZeros().toPlainString().replace('.', ',') + " %");
    }
}
