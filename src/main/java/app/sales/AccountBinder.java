package app.sales;

import lib.util.ValueSource;

/**
 * Joins an accounting account code field to the field that shows the account's name (CUENTAS), and
 * expands the short way of typing an account: "43.1" with accounts of 8 digits is 43000001.
 */
public final class AccountBinder {

    private AccountBinder() {
    }

    public static void bind(Object owner, ValueSource code, ValueSource name, String caption) {
	Dictionaries.bind(owner, code, name, "CUENTAS", caption);
    }

    /** The account typed with a dot, filled with zeros at the dot up to the given length. */
    public static String format(int length, String account) {
	int dot = account.indexOf('.');
	if (dot < 0) return account;
	String head = account.substring(0, dot), tail = account.substring(dot + 1);
	int zeros = length - head.length() - tail.length();
	return zeros < 0 ? head + tail : head + "0".repeat(zeros) + tail;
    }
}
