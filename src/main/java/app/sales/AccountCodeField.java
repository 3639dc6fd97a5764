package app.sales;

/**
 * Input of a code made of digits, such as an accounting account or a part of a bank account. An
 * account may be typed short, with a dot where zeros go ("43.1"). A field of fixed length, such
 * as the four digits of a bank branch, takes only complete codes.
 */
public class AccountCodeField extends TextField {

    private final int length;
    private final boolean fixed;

    public AccountCodeField(int length) {
        this(length, false);
    }

    /** @param fixed the code always has all its digits, and no dot */
    public AccountCodeField(int length, boolean fixed) {
        super(length, length);
        this.length = length;
        this.fixed = fixed;
    }

    @Override
    protected boolean isValidText() {
        String text = getText().trim();
        return text.isEmpty() || !fixed || text.length() == length;
    }

    @Override
    protected boolean acceptsChar(char c) {
        return Character.isDigit(c) || c == '.' && !fixed;
    }
}
