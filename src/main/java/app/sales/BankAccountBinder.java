package app.sales;

import java.math.BigInteger;

/**
 * Keeps the IBAN of a Spanish bank account and its four parts (entity, branch, control digits and
 * number) together: the parts typed give the IBAN (ES, its check digits by ISO 13616, and the
 * parts), and a Spanish IBAN typed gives the parts.
 */
final class BankAccountBinder {

    private BankAccountBinder() {
    }

    static void bind(BaseForm form, TextField iban, TextField entity, TextField branch, TextField control, TextField number) {
	TextField[] parts = { entity, branch, control, number };
	for (TextField part : parts) form.onChange(part, () -> {
	    StringBuilder account = new StringBuilder();
	    for (TextField p : parts) account.append(p.getText().trim());
	    if (account.length() == 20) iban.setObject(spanishIban(account.toString()));
	});
	form.onChange(iban, () -> {
	    String text = iban.getText().replace(" ", "").toUpperCase();
	    if (text.length() != 24 || !text.startsWith("ES")) return;
	    entity.setObject(text.substring(4, 8));
	    branch.setObject(text.substring(8, 12));
	    control.setObject(text.substring(12, 14));
	    number.setObject(text.substring(14));
	});
    }

    /** The IBAN of a Spanish account of 20 digits: ES, then 98 less the remainder by 97 of the account followed by ES00 (142800). */
    static String spanishIban(String account) {
	int check = 98 - new BigInteger(account + "142800").mod(BigInteger.valueOf(97)).intValue();
	return "ES" + (check < 10 ? "0" : "") + check + account;
    }
}
