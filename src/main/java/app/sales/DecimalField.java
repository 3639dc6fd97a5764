/*
 * Numeric text input for BigDecimal values, right-aligned, that accepts a comma or a point as the
 * decimal separator and displays a comma. With decimals at -1 the scale of the text or value is
 * kept; otherwise values are rounded half-up to that scale when read and when displayed.
 */
package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.SwingConstants;

/**
 * Input of a BigDecimal with a fixed number of decimals (or, made without one, the decimals typed or
 * read), shown with a decimal comma. A point typed is read as the decimal separator too.
 */
public class DecimalField extends TextField {

    private final int decimals;
    private final boolean signed;

    public DecimalField(int columns) {
        this(columns, -1, false);
    }

    public DecimalField(int columns, boolean signed) {
        this(columns, -1, signed);
    }

    public DecimalField(int columns, int decimals) {
        this(columns, decimals, false);
    }

    /** @param signed negative values are accepted */
    public DecimalField(int columns, int decimals, boolean signed) {
        super(columns);
        this.decimals = decimals;
        this.signed = signed;
        setHorizontalAlignment(SwingConstants.RIGHT);
    }

    @Override
    public Object getObject() {
        return parse(getText());
    }

    @Override
    public void setObject(Object value) {
        // A value that is not a BigDecimal goes through its text, so an Integer 7 in a two-decimal
        // field becomes 7.00.
        super.setObject(value == null || value instanceof BigDecimal ? value : parse(value.toString()));
    }

    public BigDecimal getDecimal() {
        return (BigDecimal) getObject();
    }

    public boolean isSigned() {
        return signed;
    }

    @Override
    protected String format(Object value) {
        BigDecimal number = (BigDecimal) value;
        // toPlainString keeps very large or small numbers out of exponent form; 1.5 with two
        // decimals shows as 1,50.
        return (decimals < 0 ? number : number.setScale(decimals, RoundingMode.HALF_UP)).toPlainString().replace('.', ',');
    }

    @Override
    protected boolean isValidText() {
        try {
            BigDecimal value = parse(getText());
            return value == null || signed || value.signum() >= 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    protected boolean acceptsChar(char c) {
        // && binds tighter than ||, so the minus sign is accepted only in a signed field.
        return Character.isDigit(c) || c == ',' || c == '.' || c == '-' && signed;
    }

    private BigDecimal parse(String text) {
        String s = text.trim().replace(',', '.');
        // A lone minus reads as null, so a negative number being typed is not flagged before its
        // digits arrive. With two decimals, 1,255 reads as 1.26.
        if (s.isEmpty() || s.equals("-"))
            return null;
        return decimals < 0 ? new BigDecimal(s) : new BigDecimal(s).setScale(decimals, RoundingMode.HALF_UP);
    }
}
