package app.sales;

/**
 * The accounting inventory window: the inventory of each account (INVENCAB, InventoryPanel) and its
 * valued lines (INVENLIN, AccountLineForm), which keep the header's total.
 */
public class InventoryWindow extends BaseFrame {
    final AccountingParams accounting;
    InventoryPanel header;
    AccountLineForm linesPanel;

    public InventoryWindow(AppContext2 context, AccountingParams accounting) {
	super(context);
	setResizable(true);
	this.accounting = accounting;
	// The lines follow the header as their master, and the header's layout holds the lines panel.
	header = new InventoryPanel(this);
	linesPanel = new AccountLineForm(this);
	header.buildLayout();
    }
}
