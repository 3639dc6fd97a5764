package app.sales;

/**
 * The card of a contact of one kind (CONTACTOS, of the TIPO of the kind's table) with the row of the
 * kind's own table (ACREEDORES) as a sub record. Its Related command opens the query of the contact.
 */
public class CardTableView extends DictionaryForm {

    protected final CardWindow window;
    /** The kind's own table. */
    protected final String table;

    /**
     * @param typeColumn the column that names the contact in the kind's classification table
     *                   (ACRTIPOS.ACREEDOR)
     * @param init       whether initialize runs now
     */
    protected CardTableView(CardWindow window, String table, String typeColumn, String title, boolean init) {
	super(window, table, title);
	this.window = window;
	this.table = table;
	codeField = new LookupField(window.accounting.getLevelLimit());
	setSearchEnabled(true);
	setRelatedEnabled(true);
	if (init) initialize();
    }

    /** Binds the card: the CONTACTOS fields, then the row of the kind's table (bindExtraColumns). */
    protected void initialize() {
	initData();
	setSearchFields("CODIGO,NOMBREF,NOMBREC,DNICIF", table);
	DataRow row = new DataRow();
	bindExtraColumns(row);
	addSubRecord("CODIGO", row, table);
    }

    /** Binds the columns of the kind's table to the card's fields. */
    protected void bindExtraColumns(DataRow row) {
	row.bind("TIPO", typeField);
	row.bind("CODIGO", codeField);
    }

    /** Lays out the card (the window's showView): configure, then buildLayout. */
    public void start() {
	configure();
	buildLayout();
    }

    /** Lays out the plain card: the header, General and Observaciones. */
    protected void configure() {
	layoutComponents();
    }

    /** Hook: a card with tabs of its own lays them out here (and configures nothing). */
    protected void buildLayout() {
    }

    /** The code of the card shown, as the other windows take it. */
    protected DataRow getSelectedKey() {
	DataRow key = new DataRow("CODIGO");
	key.set("CODIGO", codeField.getObject());
	return key;
    }
}
