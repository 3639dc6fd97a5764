package app.sales;

/**
 * Window of the bank reconciliations (norma 43 / CSV statements): the reconciliation header and
 * its entries below it; the options of a CSV import are asked once and kept.
 */
public class BankingModule extends BaseFrame {

    final AccountingParams session;
    final BankReconciliationPage master;
    final BankEntriesPage entriesPage;
    ImportOptionsDialog importDialog;

    public BankingModule(AppContext2 app, AccountingParams session) {
	super(app);
	setResizable(true);
	this.session = session;
	master = new BankReconciliationPage(this);
	entriesPage = new BankEntriesPage(this);
	master.buildPanel();
    }
}
