package app.sales;

/** The movements of an account (APUNTES), opened from the account's window ("ApuntesCuentas") on its code. */
public class AccountMovements extends ImportWindow {

    public AccountMovements(AppContext2 context) {
	super(context, "Apuntes de la cuenta");
    }

    @Override
    public void load(DataRow params) {
	AccountBinder.openAccountReport(getConnection(), params.getString("CODIGO"));
    }
}
