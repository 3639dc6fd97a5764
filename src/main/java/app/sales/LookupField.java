/*
 * A right-aligned text field that holds an Integer, where typed characters are limited to digits
 * plus a minus sign only when the field allows negative numbers.
 */
package app.sales;

import javax.swing.SwingConstants;

/**
 * Input of an Integer, such as the numeric code of a coded table.
 */
public class LookupField extends TextField {

    private final boolean negative;

    public LookupField(int columns) {
        this(columns, false);
    }

    /** @param negative negative numbers are accepted */
    public LookupField(int columns, boolean negative) {
        super(columns);
        this.negative = negative;
        setHorizontalAlignment(SwingConstants.RIGHT);
    }

    @Override
    public Object getObject() {
        String text = getText().trim();
        // Blank text, or a lone minus while a negative number is being typed, reads as null rather
        // than failing.
        return text.isEmpty() || text.equals("-") ? null : Integer.valueOf(text);
    }

    @Override
    public void setObject(Object value) {
        super.setObject(value == null ? null : Integer.valueOf(value.toString().trim()));
    }

    public Integer getInteger() {
        return (Integer) getObject();
    }

    public boolean allowsNegative() {
        return negative;
    }

    /**
     * The text is valid when it parses. For example, "12-3" or a number beyond the int range
     * fails.
     */
    @Override
    protected boolean isValidText() {
        try {
            getObject();
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    protected boolean acceptsChar(char c) {
        return Character.isDigit(c) || c == '-' && negative;
    }
}
