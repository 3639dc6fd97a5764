package app.sales;

/**
 * The code of a contact taken from its accounting account: the account's last digits (as many as
 * the codes of the company have), followed as the account is typed. It is not typed itself, and an
 * account shown as a value (a record read) leaves the code read with it.
 */
class DerivedCodeField extends LookupField {

    DerivedCodeField(TextField account, int digits) {
	super(digits);
	setEditable(false);
	account.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
	    @Override
	    public void insertUpdate(javax.swing.event.DocumentEvent e) {
		follow(account, digits);
	    }

	    @Override
	    public void removeUpdate(javax.swing.event.DocumentEvent e) {
		follow(account, digits);
	    }

	    @Override
	    public void changedUpdate(javax.swing.event.DocumentEvent e) {
	    }
	});
    }

    private void follow(TextField field, int digits) {
	if (field.setting) return;
	String account = field.getText().trim();
	String code = account.length() > digits ? account.substring(account.length() - digits) : "";
	setObject(code.isEmpty() || !code.chars().allMatch(Character::isDigit) ? null : Integer.valueOf(code));
    }
}
