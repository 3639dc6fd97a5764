package app.sales;

/**
 * The window of the accounts of the chart that are not movement accounts (codes of up to four
 * digits): AccountForm, whose level and accumulating account follow from the code.
 */
public class AccountsFrame extends BaseFrame {

    public AccountsFrame(AppContext2 context) {
	super(context);
	new AccountForm(this).buildForm();
    }
}
