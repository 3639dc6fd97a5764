package app.sales;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * The customer card: the CONTACTOS row of type 'C' with the customer's CLIENTES row as a sub record.
 * Subclasses bind further CLIENTES columns in fillRecord and lay out their own tabs.
 */
public class CustomerEditor extends DictionaryForm {

    final CustomerCard card;
    /** The customer's CLIENTES row, read and stored with the card. */
    private final DataRow clientRow = new DataRow();
    protected final TextField address2Field = new TextField(40);
    protected final TextField countryField = new TextField(40);
    protected final TextField contactField = new TextField(40);
    protected final TextField accountField;
    protected final CheckBox vatField = new CheckBox("IVA");
    protected final CheckBox requivalenceField = new CheckBox("Recargo de equivalencia");
    protected final LookupField paymentMethodField = new LookupField(3);
    protected final TextField paymentMethodName = new TextField(30);
    protected final LookupField currencyField = new LookupField(3);
    protected final TextField currencyName = new TextField(30);
    protected final LookupField representativeCode;
    protected final TextField representativeName = new TextField(30);
    /** The note beside the representative's row. */
    protected final JLabel representativeField = new JLabel();
    protected final DecimalField pendingPayments = new DecimalField(9, 2);
    protected final LookupField letterField = new LookupField(2);
    protected final TextField letterName = new TextField(30);
    protected final JLabel vatLabel = new JLabel("IVA:");
    protected final JLabel tradeNameNote = new JLabel();
    protected final DecimalField valuationField = new DecimalField(4, 2, false);

    public CustomerEditor(CustomerCard card, boolean initialize) {
	super(card, "CLIENTES", "Clientes");
	this.card = card;
	accountField = new AccountCombo(card.accounting);
	representativeCode = new LookupField(card.accounting.getLevelLimit());
	if (initialize) setupForm(true);
    }

    /** Binds the card: the CONTACTOS fields, the form's own fields and the CLIENTES row. */
    protected void setupForm(boolean searchEnabled) {
	initData();
	setSearchEnabled(searchEnabled);
	setSearchFields("CODIGO,NOMBREF,NOMBREC,DNICIF", "CLIENTES");
	bindFields();
	// Each card read or started shows its stored web password, once bindFields' rows have read it.
	onRecordChanged(this::loadWebPassword);
	fillRecord(clientRow);
	addSubRecord("CODIGO", clientRow, "CLIENTES");
	// FRM_CLIENTES (ClientForm) stores both rows: it moves the pending amounts of a new billing customer and hashes the web password.
	setProcedure("FRM_CLIENTES");
	setDetailData("CLIENTES");
	setupExtra();
	setMenuEnabled(true);
    }

    /** The same for a part of the card (a grid or panel of its own); the card's binding is kept. */
    protected void setupForm(JComponent part, boolean searchEnabled) {
    }

    protected void bindFields() {
	DataRow row = getRow();
	row.bind("DOMICILIO2", address2Field);
	row.bind("PAIS", countryField);
	row.bind("CONTACTO", contactField);
	row.bind("CUENTA", accountField);
	addLookup(currencyField, currencyName, "MONEDAS", "Moneda");
	DataRow representative = new DataRow();
	representative.bind("TIPO", new lib.util.ConstantValue("R"));
	representative.bind("CODIGO", representativeCode);
	representative.bind("NOMBREF", representativeName);
	addLookup("TIPO,CODIGO", representative, "CONTACTOS", "Representante");
    }

    /** Binds the CLIENTES columns of the card to its fields. */
    protected void fillRecord(DataRow record) {
	record.bind("TIPO", typeField);
	record.bind("CODIGO", codeField);
	record.bind("IVA", vatField);
	record.bind("REQUIV", requivalenceField);
	record.bind("FORMAPAGO", paymentMethodField);
	record.bind("MONEDA", currencyField);
	record.bind("REPRESENTANTE", representativeCode);
	record.bind("PAGOSPDT", pendingPayments);
    }

    /** Further setup after the binding; none here. */
    protected void setupExtra() {
    }

    /** The row of a table stored with the card (CLIENTES). */
    protected DataRow getClientRow(String table) {
	return clientRow;
    }

    /** Goes to the customer of the row's CODIGO. */
    public boolean locate(DataRow row) {
	return load(typeField.getObject(), row.getValue("CODIGO"));
    }

    /** A card read or started shows the first tab of the tabs given. */
    protected void registerTabs(TabbedPane tabs) {
	onRecordChanged(() -> tabs.setSelectedIndex(0));
    }

    /** Starts a transaction on the card's connection. */
    protected void startTransaction() throws java.sql.SQLException {
	getConnection().setAutoCommit(false);
    }

    /** Commits the transaction started, if any. */
    protected void endTransaction() throws java.sql.SQLException {
	if (!getConnection().getAutoCommit()) {
	    getConnection().commit();
	    getConnection().setAutoCommit(true);
	}
    }

    /** Runs the work in one transaction: committed when it ends, rolled back when it throws. */
    protected void runInTransaction(lib.util.Callback work) throws java.sql.SQLException {
	java.sql.Connection connection = getConnection();
	connection.setAutoCommit(false);
	try {
	    work.run();
	    connection.commit();
	} catch (Exception e) {
	    connection.rollback();
	    if (e instanceof java.sql.SQLException sql) throw sql;
	    throw sneaky(e);
	} finally {
	    connection.setAutoCommit(true);
	}
    }

    /** The field keeps its value for the next new card. */
    protected void registerField(Object field) {
	keepValue(field);
    }

    /**
     * The key columns of the row name a row of the table that must exist (an empty key is
     * accepted); the caption of the row's fields names it.
     */
    protected void addDependentRecord(String keys, DataRow row, String table) {
	addValidator(() -> {
	    if (readRecord(keys, row, table, false) == Boolean.FALSE) throw new ValidationException(table);
	});
    }

    /**
     * The other columns of the row are read from the table's row of its key columns, with each card
     * and again before it is saved; they are empty when the table has none. They are never stored.
     */
    protected void addLookupRecord(String keys, DataRow row, String table) {
	onRecordChanged(() -> readRecord(keys, row, table, true));
	addValidator(() -> readRecord(keys, row, table, true));
    }

    /** Reads the row of the key (null when the key is empty); the columns are set when fill is true. */
    private Boolean readRecord(String keys, DataRow row, String table, boolean fill) throws java.sql.SQLException {
	String[] k = keys.split(",");
	java.util.List<String> names = new java.util.ArrayList<>();
	for (int i = 1; i <= row.size(); i++)
	    if (!java.util.Arrays.asList(k).contains(row.getColumnName(i))) names.add(row.getColumnName(i));
	Object[] values = new Object[names.size()];
	boolean empty = false;
	for (String key : k) empty |= row.getValue(key) == null || "".equals(row.getValue(key));
	Boolean found = null;
	if (!empty) {
	    StringBuilder sql = new StringBuilder("SELECT ").append(fill && !names.isEmpty() ? String.join(",", names) : k[0]);
	    sql.append(" FROM ").append(table).append(" WHERE ");
	    for (int i = 0; i < k.length; i++) sql.append(i > 0 ? " AND " : "").append(k[i]).append(" = ?");
	    try (java.sql.PreparedStatement ps = getConnection().prepareStatement(sql.toString())) {
		for (int i = 0; i < k.length; i++) ps.setObject(i + 1, row.getValue(k[i]));
		try (java.sql.ResultSet rs = ps.executeQuery()) {
		    found = rs.next();
		    if (found && fill) for (int i = 0; i < values.length; i++) values[i] = rs.getObject(i + 1);
		}
	    }
	}
	if (fill) for (int i = 0; i < values.length; i++) row.set(names.get(i), values[i]);
	return found;
    }

    public void buildLayout() {
	layoutTabs();
    }

    protected void layoutTabs() {
	layoutCard(buildGeneralPanel(), buildEconomicTab(false), buildOtherTab());
    }

    protected JComponent buildGeneralPanel() {
	FormPanel panel = (FormPanel) createGeneralPanel();
	panel.addRow("Domicilio 2:", address2Field);
	panel.addRow("Pa\u00eds:", countryField);
	panel.addRow("Contacto:", contactField);
	return panel;
    }

    protected JComponent buildEconomicTab(boolean withAccounts) {
	FormPanel panel = new FormPanel();
	panel.setBorder(new PanelBorder());
	panel.addRow(vatLabel, vatField);
	panel.addRow("", requivalenceField);
	panel.addRow("Forma de pago:", paymentMethodField);
	panel.append(paymentMethodName);
	panel.addRow("Moneda:", currencyField);
	panel.append(currencyName);
	if (withAccounts) panel.addRow(buildAccountsPanel());
	return panel;
    }

    protected JComponent buildOtherTab() {
	FormPanel panel = new FormPanel();
	panel.setBorder(new PanelBorder());
	panel.addRow("Representante:", representativeCode, representativeName);
	return panel;
    }

    protected TabbedPane buildMainTabs() {
	return new TabbedPane();
    }

    protected FormPanel buildAccountsPanel() {
	FormPanel panel = new FormPanel();
	panel.setBorder(new PanelBorder());
	return panel;
    }

    /** Shows the stored web password; none here. */
    public void loadWebPassword() {
    }

    /** Saves the card; a failure of the database reaches the window as it is. */
    @Override
    public void save() throws ValidationException, java.io.EOFException, java.io.FileNotFoundException,
	    java.io.InterruptedIOException, java.net.SocketException {
	try {
	    super.save();
	} catch (java.sql.SQLException e) {
	    throw sneaky(e);
	}
    }

    protected String getDialogTitle() {
	return getTitle();
    }
}
