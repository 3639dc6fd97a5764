/*
 * Shows the creditors card window: the public constructor builds and starts a CreditorsView. The
 * protected one, with init false, lets a subclass postpone initView and showView and override
 * createView. print opens the FichasAcreedores form for the current card key.
 */
package app.sales;

public class CreditorsList extends CardWindow {
    protected CreditorsView view;

    public CreditorsList(AppContext2 client, AccountingParams session) {
        this(client, session, true);
    }

    protected CreditorsList(AppContext2 client, AccountingParams session, boolean init) {
        super(client, session, false);

        if (init) {
            initView();
            showView();
        }
    }

    @Override
    protected void initView() {
        view = createView();
    }
    
    @Override
    protected void showView() {
        view.start();
    }

    protected CreditorsView createView() {
        return new CreditorsView(this, true);
    }

    @Override
    public void print() {
        getContext().openForm("FichasAcreedores", cardKey);
    }
}
