package app.sales;

/** The window of the supplier cards: its detail panel edits the card shown, with the company's accounting parameters. */
public class BaseDetailForm extends DictionaryBase {

    protected final AppContext2 app;
    protected BaseDetailPanel detailPanel;

    /** With initialize false neither initComponents nor activate runs; the caller runs both. */
    public BaseDetailForm(AppContext2 app, AccountingParams accounting, boolean initialize) {
	super(app, accounting);
	this.app = app;
	setCardMode(true);
	if (initialize) {
	    initComponents();
	    activate();
	}
    }

    protected void initComponents() {
	detailPanel = createDetailPanel();
    }

    /** Lays out the detail panel. */
    protected void activate() {
	detailPanel.layoutComponents();
    }

    protected BaseDetailPanel createDetailPanel() {
	return new BaseDetailPanel(this, true);
    }

    /** The list of the suppliers that the windows ask for by name (PROVEEDORES), as the card's search lists them. */
    public static TableDefinition createSupplierList(AppContext2 app, AccountingParams accounting) {
	return new CustomerList(app, accounting, "Proveedores", "PROVEEDORES");
    }

    /** Imprimir: the card of the supplier shown ("FichasProveedores"). */
    @Override
    public void print() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException,
	    java.net.SocketException, java.sql.SQLException {
	getContext().printReport("FichasProveedores", cardKey);
    }
}
