package app.sales;

import java.util.ArrayList;
import java.util.List;

/**
 * A window of the cards of a master table (customers, banks, representatives) with the company's
 * accounting parameters. In card mode its forms edit the cards; otherwise they only show them. Print
 * opens the cards report of the subclass with cardKey, the code of the card shown.
 */
public class DictionaryBase extends BaseFrame {

    protected final AccountingParams accounting;
    /** The code (CODIGO) of the card shown: the parameters of the cards report. */
    protected final DataRow cardKey = new DataRow();
    private final List<BaseForm> cards = new ArrayList<>();
    private boolean cardMode;

    public DictionaryBase(AppContext2 context, AccountingParams accounting) {
	super(context);
	this.accounting = accounting;
	cardKey.bind("CODIGO", () -> currentForm() == null ? null : currentForm().getRow().getValue("CODIGO"));
    }

    /** Whether the forms edit the cards (new, save, delete) or only show them. */
    public void setCardMode(boolean cardMode) {
	this.cardMode = cardMode;
	for (BaseForm f : cards) f.setEditable(cardMode);
    }

    @Override
    void addForm(BaseForm form) {
	super.addForm(form);
	cards.add(form);
    }

    /**
     * A card shown asks, as the window closes, whether to save its changes (checkChanges, which also sees a typed web
     * password): Sí saves them, No closes without, and one that Sí could not save keeps the window open.
     */
    @Override
    public boolean tryClose() {
	for (BaseForm f : cards) if (f instanceof DictionaryForm d && d.canAccept() && !d.isEmptyRecord() && d.checkChanges()) {
	    d.closing = true;
	    run(d::save);
	    d.closing = false;
	    if (d.isModified()) return false;
	}
	return super.tryClose();
    }

    /** The forms follow the card mode once their fields are all bound. */
    @Override
    public void prepareForms() {
	super.prepareForms();
	setCardMode(cardMode);
    }
}
