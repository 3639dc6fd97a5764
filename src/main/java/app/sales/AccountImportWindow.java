/*
 * Import window for accounts: it stores the movement-level account length used to format codes and
 * builds the options panel its task reads.
 */
package app.sales;

public class AccountImportWindow extends ImportWindow {
    int accountLength;

    AccountImportPanel optionsPanel;

    public AccountImportWindow(AppContext2 context, AccountingParams params) {
        super(context, "Importaci\u00f3n de cuentas");
        this.accountLength = params.getMovementLevel();
        this.optionsPanel = new AccountImportPanel(this);
    }
}
