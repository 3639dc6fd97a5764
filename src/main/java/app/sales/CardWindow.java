package app.sales;

/**
 * The window of the cards of a kind of contact (the creditors) with the company's accounting
 * parameters: initView creates its view (a CardTableView) and showView lays it out.
 */
public abstract class CardWindow extends DictionaryBase {

    /** With init false neither initView nor showView runs; the subclass runs both. */
    protected CardWindow(AppContext2 context, AccountingParams accounting, boolean init) {
	super(context, accounting);
	setCardMode(true);
	if (init) {
	    initView();
	    showView();
	}
    }

    protected abstract void initView();

    protected abstract void showView();
}
