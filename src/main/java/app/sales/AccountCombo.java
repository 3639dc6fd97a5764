package app.sales;

/**
 * Input of an accounting account of the company: a code with the digits of the accounts that
 * take entries (the movement level).
 */
public class AccountCombo extends AccountCodeField {

    public AccountCombo(int digits) {
        super(digits);
    }

    public AccountCombo(AccountingParams params) {
        this(params.getMovementLevel());
    }
}
