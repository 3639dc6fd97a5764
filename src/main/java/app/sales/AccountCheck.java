package app.sales;

import lib.util.Callback;

/**
 * Check of an account typed in a plain field: only an account of the level that takes entries (of
 * the given digits) is accepted; another is refused under its caption.
 */
class AccountCheck implements Callback {

    private final TextField field;
    private final int length;
    private final String caption;

    AccountCheck(TextField field, int length, String caption) {
	this.field = field;
	this.length = length;
	this.caption = caption;
    }

    @Override
    public void run() throws ValidationException {
	Object value = field.getObject();
	if (value != null && value.toString().trim().length() != length)
	    throw new ValidationException("Cuenta de " + caption + " (" + length + " dígitos)");
    }
}
