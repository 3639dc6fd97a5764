/*
 * Stores the accounting parameters before creating the purchase settings form, which reads them
 * for its account combos.
 */
package app.sales;

public class PurchaseSettingsWindow extends BaseFrame {

AccountingParams settings;

public PurchaseSettingsWindow(AppContext2 ctx, AccountingParams acctParams) {

super(ctx);

settings = acctParams;

// form business logic

new PurchaseSettingsForm(this);

}

}
