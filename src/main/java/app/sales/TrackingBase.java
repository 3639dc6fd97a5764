package app.sales;

/**
 * A window of the customers' contact cards (CONTACTOS of type 'C') with the company's accounting
 * parameters: the card (panel) with its general and notes tabs, and the tabs that a subclass adds
 * (addTabs), such as the follow-up entries. createComponents creates the card and buildLayout lays
 * the window out; with initialize false the subclass runs both itself.
 */
public class TrackingBase extends DictionaryBase {

    protected final AccountingParams params;
    protected DictionaryForm panel;

    public TrackingBase(AppContext2 context, AccountingParams params, boolean initialize) {
	super(context, params);
	this.params = params;
	setResizable(true);
	setCardMode(true);
	if (initialize) {
	    createComponents();
	    buildLayout();
	}
    }

    protected void createComponents() {
	panel = new DictionaryForm(this, "CLIENTES", "Seguimiento de clientes");
	panel.initData();
	panel.setSearchEnabled(true);
	panel.setSearchFields("CODIGO,NOMBREF,NOMBREC", "CLIENTES");
    }

    /** The card's tabs, then those of the subclass. */
    protected void buildLayout() {
	panel.layoutComponents();
	addTabs(panel.tabs);
    }

    protected void addTabs(TabbedPane tabbedPane) {
    }
}
