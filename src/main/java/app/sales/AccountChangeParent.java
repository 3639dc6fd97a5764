package app.sales;

/**
 * "Cambio de cuentas": replaces a movement account by another in every table that refers to it.
 * Its dialog asks for both accounts, of the company's movement length, and its task runs
 * CUENTASMOV_CAMBIAR.
 */
public class AccountChangeParent extends ImportWindow {

    public AccountChangeParent(AppContext2 context, AccountingParams params) {
	super(context, "Cambio de cuentas");
	new ChangeAccountDialog(this, params.getMovementLevel());
    }
}
