package app.sales;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import lib.util.Callback;
import lib.util.ValueSource;
import lib.util.XArray;
import lib.util.XMap;
/**
 * A form bound to one record of a database table: the columns of its DataRow are bound to the
 * widgets, the key columns name the record. The form reads a record by its key, and inserts, updates
 * or deletes it, after checking the required fields, the validators and the lookups (a code whose
 * name is read from another table). Detail forms (FormBase) follow the record of their master.
 * Subclasses change the work by overriding save, delete, newRecord or afterLoad and calling super.
 */
public class BaseForm {

    /**
     * A code whose other columns are read from another table: a code field and the field showing its
     * NOMBRE (by CODIGO), or a lookup row whose key columns hold the code (bound to the form's own
     * fields) and whose other columns are read from the table's row with that key.
     */
    final class Lookup {
	final ValueSource code, name;
	final String[] keys;
	final String local, table, caption;
	final DataRow target;
	String alias;
	/** The code values last read (null: none yet, the next read copies); only another code copies its columns into the record's own. */
	List<Object> readCodes;

	Lookup(ValueSource code, ValueSource name, String keys, DataRow target, String local, String table,
		String caption) {
	    this.code = code;
	    this.name = name;
	    this.keys = (keys == null ? "CODIGO" : keys).split(",");
	    this.target = target;
	    this.local = local;
	    this.table = table;
	    this.caption = caption;
	}

	/** The form's column holding the code. */
	String localColumn() {
	    if (local != null) return local;
	    return columnOf(target == null ? code : target.getField(keys[0].trim()));
	}

	/** The field of the code typed: the first key in a text field (TIPO may be a constant), else the first key's. */
	Object keyField() {
	    for (String k : keys) if (target.getField(k.trim()) instanceof JTextComponent f) return f;
	    return target.getField(keys[0].trim());
	}

	Object[] codeValues() {
	    Object[] values = new Object[keys.length];
	    for (int i = 0; i < keys.length; i++) values[i] = target == null ? valueOf(code) : plainValue(target.getValue(keys[i].trim()));
	    return values;
	}

	/** Reads the name (or the other columns) for the code; false when the code is not there. */
	boolean refresh() {
	    return refresh(false);
	}

	/** The same; with keep, the other columns that already hold a value (typed by the user) keep it. */
	boolean refresh(boolean keep) {
	    try {
		return read(keep);
	    } catch (SQLException e) {
		throw sneaky(e);
	    }
	}

	private boolean read(boolean keep) throws SQLException {
	    Object[] key = codeValues();
	    // A record shown keeps the values it stores: only a code other than the one last read copies its columns into the record's own.
	    boolean copy = !showing && !Arrays.asList(key).equals(readCodes);
	    readCodes = Arrays.asList(key);
	    boolean empty = false;
	    for (Object k : key) empty |= isEmpty(k);
	    List<String> names = targetColumns();
	    boolean found = false;
	    Object[] values = new Object[names.size()];
	    // A lookup row of key columns alone only checks that the table has that key.
	    if (!empty && (!names.isEmpty() || target != null) && getConnection() != null) {
		try (PreparedStatement ps = getConnection().prepareStatement(query(getConnection(), table, keys, names, target == null))) {
		    for (int i = 0; i < key.length; i++) ps.setObject(i + 1, key[i]);
		    try (ResultSet rs = ps.executeQuery()) {
			if (found = rs.next()) for (int i = 0; i < values.length; i++) values[i] = rs.getObject(i + 1);
		    }
		}
	    }
	    if (name != null) name.setObject(values[0]);
	    else if (target != null) for (int i = 0; i < values.length; i++)
		// With no code, a column that the record stores itself (a line's free description) keeps its value.
		if ((!empty || row.indexOf(String.valueOf(rowColumnOf(target.getField(names.get(i))))) == 0) && (copy || !ownColumn(target.getField(names.get(i))))
			&& !(keep && !isEmpty(target.getValue(names.get(i))))) target.set(names.get(i), values[i]);
	    return found || empty;
	}

	/**
	 * The query of the columns named (none: the first key, to check that the row is there) of the table's
	 * row with the keys; with nameOnly, the NOMBRE of the row with that CODIGO.
	 */
	static String query(Connection connection, String table, String[] keys, List<String> names, boolean nameOnly) throws SQLException {
	    StringBuilder sql = new StringBuilder("SELECT ");
	    if (names.isEmpty()) sql.append(keys[0].trim());
	    // A contact (customer, supplier, creditor, bank, representative) has its name in CONTACTOS.
	    boolean contact = (nameOnly || names.contains("NOMBREF")) && CONTACT_TABLES.contains(table.toUpperCase());
	    for (int i = 0; i < names.size(); i++)
		sql.append(i > 0 ? ", " : "").append(!contact ? names.get(i) : nameOnly ? "X.NOMBREF" : (contactColumns(connection).contains(names.get(i)) ? "X." : "T.") + names.get(i));
	    sql.append(" FROM ").append(table).append(contact ? " T,CONTACTOS X WHERE T.TIPO=X.TIPO AND T.CODIGO=X.CODIGO AND " : " WHERE ");
	    for (int i = 0; i < keys.length; i++) sql.append(i > 0 ? " AND " : "").append(contact ? "T." : "").append(keys[i].trim()).append(" = ?");
	    return sql.toString();
	}

	/** Whether the lookup only copies columns into fields (DefaultedValue): a missing row leaves their defaults, no check. */
	boolean copiesOnly() {
	    List<String> names = target == null ? List.of() : targetColumns();
	    return !names.isEmpty() && names.stream().allMatch(n -> target.getField(n) instanceof lib.util.DefaultedValue);
	}

	/** Whether the code is the record's whole key: the other table may have no row for it. */
	boolean onOwnKey() {
	    if (target == null || keys.length != keyColumns.length) return false;
	    for (String k : keys) if (!Arrays.asList(keyColumns).contains(columnOf(target.getField(k.trim())))) return false;
	    return true;
	}

	/** The columns of CONTACTOS (name, notes, address...), which a contact's lookup reads from its CONTACTOS row. */
	private static java.util.Collection<String> contactColumns(Connection connection) throws SQLException {
	    if (contactColumns == null) try (java.sql.Statement st = connection.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM CONTACTOS")) {
		List<String> columns = new ArrayList<>();
		for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) columns.add(rs.getMetaData().getColumnName(i));
		contactColumns = columns;
	    }
	    return contactColumns;
	}

	private static java.util.Collection<String> contactColumns;

		/** The tables of the kinds of contact (operators too), joined to CONTACTOS by TIPO and CODIGO. */
	static final Set<String> CONTACT_TABLES = Set.of("CLIENTES", "PROVEEDORES", "ACREEDORES", "BANCOS", "REPRESENTANTES", "OPERARIOS");

	/** The columns read: NOMBRE, or those of the lookup row that are not its key. */
	List<String> targetColumns() {
	    List<String> names = new ArrayList<>();
	    if (target == null) names.add("NOMBRE");
	    else for (int i = 1; i <= target.size(); i++) {
		String n = target.getColumnName(i);
		boolean isKey = false;
		for (String k : keys) isKey |= k.trim().equals(n);
		if (!isKey) names.add(n);
	    }
	    return names;
	}
    }

    protected final Object owner;
    protected final String table;
    protected String title;
    private final DataRow row = new DataRow();
    private JPanel contentPanel;
    private String[] keyColumns = new String[0];
    private String sort;
    private RecordFilter filter;
    private final List<String[]> searchColumns = new ArrayList<>();
    private final Map<Object, String> required = new LinkedHashMap<>();
    private final Map<Object, Object> defaults = new LinkedHashMap<>();
    /** The value that each default last gave its field: a field still holding it has not been typed by the user. */
    private final Map<Object, Object> given = new LinkedHashMap<>();
    private final Map<Object, String> labels = new LinkedHashMap<>();
    private final List<Object> kept = new ArrayList<>();
    private DataRow originalRow;
    private final List<Callback> validators = new ArrayList<>(), rowListeners = new ArrayList<>();
    private final List<Callback> recordActions = new ArrayList<>();
    final List<Lookup> lookups = new ArrayList<>();
    private final List<Runnable> pendingEdits = new ArrayList<>();
    /** The change actions of each text field (onChange), which a value chosen in its search list runs too. */
    private final Map<Object, List<Runnable>> searchedEdits = new LinkedHashMap<>();
    final List<FormBase> details = new ArrayList<>();
    private boolean insertEnabled = true, deleteEnabled = true, searchEnabled = true, editable = true, prepared;
    private boolean testEnabled, menuEnabled, sendEnabled;
    private Object[] originalKey;
    private String procedure;
    private Object detailData;
    Boolean autoLoad;
    private boolean autoCode;
    private boolean queryMode;
    boolean autoRegister, autoRefresh;
    private BaseForm binding;

    /**
     * @param owner the window (or panel, or master form) that holds the form
     * @param table the table of the records
     * @param title the title of the form, also the window's when it has none
     */
    public BaseForm(Object owner, String table, String title) {
	this.owner = owner;
	this.table = table;
	this.title = title;
	BaseFrame frame = getFrame();
	if (frame != null) frame.addForm(this);
	else unattached.put(this, Boolean.TRUE);
	addRowListener(this::recalculateTotals);
    }

    /** Hook: the totals that the form derives from its values, recomputed whenever a record is shown or a field changes. */
    public void recalculateTotals() {
    }

    /** Forms whose owner is not yet inside a window; the window adopts them when it opens. */
    static final Map<BaseForm, Boolean> unattached = new java.util.WeakHashMap<>();

    // ---- environment

    /** The window that shows the form, or null when it is not in a BaseFrame. */
    public BaseFrame getFrame() {
	if (owner instanceof BaseFrame f) return f;
	if (owner instanceof BaseForm f) return f.getFrame();
	return owner instanceof Component c ? (BaseFrame) SwingUtilities.getAncestorOfClass(BaseFrame.class, c) : null;
    }

    public Connection getConnection() {
	if (owner instanceof BaseFrame f) return f.getConnection();
	if (owner instanceof BaseForm f) return f.getConnection();
	if (owner instanceof LoginHost h) return h.getConnection();
	if (owner instanceof AppContext2 c) return c.getConnection();
	if (owner instanceof BaseDialog d) return d.getConnection();
	if (owner instanceof JobFrame j) return j.getConnection();
	BaseFrame frame = getFrame();
	return frame == null ? null : frame.getConnection();
    }

    /** The application context, through the window. */
    public AppContext2 getContext() {
	BaseFrame frame = getFrame();
	return frame != null ? frame.getContext() : owner instanceof AppContext2 c ? c : null;
    }

    /** The panel that the form's widgets go in: the window's content pane when the owner is a window. */
    public JPanel getContentPanel() {
	if (contentPanel == null) {
	    if (owner instanceof RootPaneContainer r && r.getContentPane() instanceof JPanel p) contentPanel = p;
	    else contentPanel = new JPanel(new BorderLayout());
	}
	return contentPanel;
    }

    public String getTitle() {
	return title;
    }

    /** The table the form edits. */
    public String getTableName() {
	return table;
    }

    // ---- definition

    /** The record: column names bound to the widgets of the form. */
    public DataRow getRow() {
	return row;
    }

    /** Whether the key fields take typing (they do unless set otherwise); the form prepares them so. */
    public void setKeyEditable(boolean editable) {
	keyEditable = editable;
    }

    private boolean keyEditable = true;

    /** The key columns, separated by commas. */
    public void setKeyColumns(String names) {
	keyColumns = names.split(",");
	for (int i = 0; i < keyColumns.length; i++) keyColumns[i] = keyColumns[i].trim();
    }

    public String[] getKeyColumns() {
	return keyColumns;
    }

    /** An order of the records (columns separated by commas); the search list uses the first. */
    public void addIndex(String columns) {
	if (sort == null) sort = columns;
    }

    /** A column shown, and searched, in the search list. */
    public void addSearchColumn(String column, String caption) {
	searchColumns.add(new String[] { column, caption });
    }

    /** The columns (comma separated) shown, and searched, in the search list. */
    public void setSearchFields(String columns) {
	searchColumns.clear();
	for (String c : columns.split(",")) {
	    String name = c.trim();
	    int i = row.indexOf(name);
	    if (!Arrays.asList(keyColumns).contains(name))
		addSearchColumn(name, captionOf(i == 0 ? null : row.getField(i), name));
	}
    }

    private String searchTable;

    /** The same, listing only the records that have a row of the table given with the same key. */
    public void setSearchFields(String columns, String table) {
	setSearchFields(columns);
	searchTable = table;
    }

    /** A column shown, and searched, in the search list, named by the caption of its field. */
    public void addSearchColumn(String column) {
	int i = row.indexOf(column);
	addSearchColumn(column, captionOf(i == 0 ? null : row.getField(i), column));
    }

    public void addSearchColumn(ValueSource field, String caption) {
	addSearchColumn(columnOf(field), caption);
    }

    /** A code field whose name field shows the NOMBRE of the table's row with that CODIGO. */
    public void addLookup(ValueSource code, ValueSource name, String table, String caption) {
	lookups.add(new Lookup(code, name, null, null, null, table, caption));
    }

    /**
     * The key columns (comma separated) of the lookup row, bound to fields of the form, name a row of
     * the table; the other columns of the lookup row are read from it.
     */
    public void addLookup(String keys, DataRow lookupRow, String table, String caption) {
	lookups.add(new Lookup(null, null, keys, lookupRow, null, table, caption));
    }

    /** A lookup whose key fields are required: a record without them is refused, named by the caption. */
    public void addRequiredLookup(String keys, DataRow lookupRow, String table, String caption) {
	addLookup(keys, lookupRow, table, caption);
	for (String key : keys.split(",")) setRequired(lookupRow.getField(key.trim()), caption);
    }

    /** The same, naming the form's column that holds the key (for the grids' joins). */
    public void addLookup(String keys, DataRow lookupRow, String table, String column, String caption) {
	lookups.add(new Lookup(null, null, keys, lookupRow, column, table, caption));
    }

    public void addLookup(ValueSource code, ValueSource name, String table) {
	addLookup(code, name, table, null);
    }

    public void addLookup(String column, DataRow lookupRow, String table) {
	addLookup(column, lookupRow, table, null);
    }

    private final List<Lookup> links = new ArrayList<>();

    /** A lookup whose row the other table may lack (a supplier's tariff): its columns are then cleared. */
    public void addLink(String keys, DataRow lookupRow, String table) {
	addLookup(keys, lookupRow, table, null);
	links.add(lookups.get(lookups.size() - 1));
    }

    /** Joins of the grids through another table: {form's column, its key, other table, lookup's table, lookup's keys}. */
    final List<String[]> reverseJoins = new ArrayList<>();

    /**
     * The lookup row (a contact's), read from its table by key columns that another table's row holds
     * too (TIPO and CODIGO), is joined in the grids through that table, whose key the form's column holds.
     */
    public void addReverseColumnJoin(String keys, DataRow lookupRow, String table, String column) {
	for (Lookup l : lookups)
	    if (l.target == lookupRow) reverseJoins.add(new String[] { column, keys, table, l.table, String.join(",", l.keys) });
    }

    /** The same, the form's column being the one that the lookup row's key is bound to. */
    public void addReverseJoin(String keys, DataRow lookupRow, String table) {
	addReverseColumnJoin(keys, lookupRow, table, columnOf(lookupRow.getField(keys)));
    }

    private final List<Runnable> queryJoins = new ArrayList<>();

    /**
     * The other columns of the lookup row are read from a QUERY('columns','select') function of the
     * engine, joined to the record in the form's table: the record's key columns (comma separated)
     * are the select's arguments. Without the record's row (a new one) they are cleared; the callers
     * mark the row as required, and a QUERY of totals always returns one.
     */
    public void addQueryJoin(String keys, DataRow lookupRow, String query, boolean required) {
	String[] k = keys.split(",");
	List<String> names = new ArrayList<>();
	for (int i = 1; i <= lookupRow.size(); i++)
	    if (!Arrays.asList(k).contains(lookupRow.getColumnName(i))) names.add(lookupRow.getColumnName(i));
	StringBuilder sql = new StringBuilder("SELECT ");
	for (int i = 0; i < names.size(); i++) sql.append(i > 0 ? "," : "").append("X.").append(names.get(i));
	sql.append(" FROM ").append(table).append(" T,").append(query, 0, query.lastIndexOf(')'));
	for (String key : k) sql.append(",T.").append(key.trim());
	sql.append(") X WHERE ");
	for (int i = 0; i < k.length; i++) sql.append(i > 0 ? " AND " : "").append("T.").append(k[i].trim()).append("=?");
	queryJoins.add(() -> {
	    Object[] values = new Object[names.size()];
	    boolean empty = false;
	    for (String key : k) empty |= isEmpty(lookupRow.getValue(key.trim()));
	    if (!empty && getConnection() != null)
		try (PreparedStatement ps = getConnection().prepareStatement(sql.toString())) {
		    for (int i = 0; i < k.length; i++) ps.setObject(i + 1, lookupRow.getValue(k[i].trim()));
		    try (ResultSet rs = ps.executeQuery()) {
			if (rs.next()) for (int i = 0; i < values.length; i++) values[i] = rs.getObject(i + 1);
		    }
		} catch (SQLException e) {
		    throw sneaky(e);
		}
	    for (int i = 0; i < values.length; i++) lookupRow.set(names.get(i), values[i]);
	});
    }

    private final List<Object[]> subRecords = new ArrayList<>();

    /**
     * A row of another table that shares key columns (comma separated, bound in the row to the
     * record's own fields): its other columns are read with the record and stored with it, updated,
     * or inserted when the table has no row for the key yet.
     */
    public void addSubRecord(String keys, DataRow subRow, String subTable) {
	subRecords.add(new Object[] { keys.split(","), subRow, subTable, null });
    }

    /** Reads the sub records of the record read; those of a new record are cleared. */
    private void readSubRecords() throws SQLException {
	for (Object[] s : subRecords) {
	    String[] keys = (String[]) s[0];
	    DataRow sub = (DataRow) s[1];
	    List<String> names = subColumns(sub, keys);
	    Object[] values = new Object[names.size()];
	    if (originalKey != null && !names.isEmpty())
		try (PreparedStatement ps = prepareSub("SELECT " + String.join(", ", names) + " FROM " + s[2], keys, sub, List.of())) {
		    try (ResultSet rs = ps.executeQuery()) {
			if (rs.next()) for (int i = 0; i < values.length; i++) values[i] = rs.getObject(i + 1);
		    }
		}
	    for (int i = 0; i < values.length; i++) sub.set(names.get(i), values[i]);
	}
    }

    /** Stores the sub records of the record stored. */
    private void storeSubRecords() throws SQLException {
	for (Object[] s : subRecords) {
	    if (procedure != null && s[2].equals(detailData)) continue;
	    String[] keys = (String[]) s[0];
	    DataRow sub = (DataRow) s[1];
	    List<String> names = subColumns(sub, keys);
	    List<Object> values = new ArrayList<>();
	    for (String n : names) values.add(sub.getValue(n));
	    boolean exists;
	    try (PreparedStatement ps = prepareSub("SELECT " + keys[0].trim() + " FROM " + s[2], keys, sub, List.of());
		    ResultSet rs = ps.executeQuery()) {
		exists = rs.next();
	    }
	    if (exists && names.isEmpty()) continue;
	    String sql = exists ? "UPDATE " + s[2] + " SET " + String.join(" = ?, ", names) + " = ?"
		    : "INSERT INTO " + s[2] + " (" + String.join(", ", names) + (names.isEmpty() ? "" : ", ")
			    + String.join(", ", keys) + ") VALUES (" + "?, ".repeat(names.size() + keys.length - 1) + "?)";
	    if (!exists) for (String k : keys) values.add(sub.getValue(k.trim()));
	    try (PreparedStatement ps = prepareSub(sql, exists ? keys : new String[0], sub, values)) {
		ps.executeUpdate();
	    }
	}
    }

    /** The statement with the values given, then the sub record's key in a WHERE of its key columns. */
    private PreparedStatement prepareSub(String sql, String[] keys, DataRow sub, List<Object> values) throws SQLException {
	StringBuilder where = new StringBuilder(sql);
	for (int i = 0; i < keys.length; i++) where.append(i > 0 ? " AND " : " WHERE ").append(keys[i].trim()).append(" = ?");
	PreparedStatement ps = getConnection().prepareStatement(where.toString());
	int n = 1;
	for (Object v : values) ps.setObject(n++, v);
	for (String k : keys) ps.setObject(n++, sub.getValue(k.trim()));
	return ps;
    }

    private static List<String> subColumns(DataRow sub, String[] keys) {
	List<String> names = new ArrayList<>();
	for (int i = 1; i <= sub.size(); i++)
	    if (!Arrays.asList(keys).contains(sub.getColumnName(i))) names.add(sub.getColumnName(i));
	return names;
    }

    /** The caption that names the field in messages and lists. */
    public void setLabel(Object field, String caption) {
	labels.put(field, caption);
    }

    /** The caption given to the field, or null. */
    String labelOf(Object field) {
	return labels.get(field);
    }

    /** The field may not be left empty; the caption names it when it is. */
    public void setRequired(Object field, String caption) {
	required.put(field, caption);
    }

    /** The field may not be left empty; the caption given with setLabel names it. */
    public void setRequired(Object field) {
	setRequired(field, labels.get(field));
    }

    /** The field bound to the column may not be left empty. */
    public void setRequiredColumn(String column, String caption) {
	setRequired(row.getField(column), caption);
    }

    /**
     * A value stored with the record that no field shows (a password kept apart from its field): in
     * the record's row or the sub record's that has the column, else in the first sub record's.
     */
    protected void setValue(String column, Object value) {
	DataRow target = row.getField(column) != null || subRecords.isEmpty() ? row : (DataRow) subRecords.get(0)[1];
	for (Object[] s : subRecords) if (((DataRow) s[1]).getField(column) != null) target = (DataRow) s[1];
	target.set(column, value);
    }

    /** The form that this one is bound to, or null; forms detach it while they save. */
    public BaseForm getBinding() {
	return binding;
    }

    public void setBinding(BaseForm binding) {
	this.binding = binding;
    }

    /** The value (or a ValueSource giving it) that a new record starts with. */
    public void setDefault(Object field, Object value) {
	defaults.put(field, value);
    }

    /** The field goes back to its default value. */
    public void restoreDefault(Object field) {
	Object value = defaults.get(field);
	setValueOf(field, value instanceof ValueSource s && s != field ? s.getObject() : value);
	given.put(field, valueOf(field));
    }

    /** The default value of a field, and the caption that names the field in messages. */
    public void setDefault(Object field, Object value, String caption) {
	setDefault(field, value);
	setLabel(field, caption);
    }

    /** A required field with the value that a new record starts with. */
    public void setRequiredDefault(Object field, Object value, String caption) {
	setDefault(field, value);
	setRequired(field, caption);
    }

    /** A check run before saving; it refuses by throwing. */
    public void addValidator(Callback check) {
	validators.add(check);
    }

    /** A check of a field, run before saving; the field gets the focus when it refuses. */
    public void addValidator(Object field, Callback check) {
	validators.add(() -> {
	    try {
		check.run();
	    } catch (Exception e) {
		if (field instanceof JComponent c) UiUtil.requestFocus(c);
		throw e;
	    }
	});
    }

    /** The field that gets the focus when the form starts a new record. */
    public void setFocusField(JComponent field) {
	focusField = field;
    }

    private JComponent focusField;

    /** Hook: the field that takes the focus when a new record starts; the one of setFocusField by default. */
    public JComponent getInitialFocus() {
	return focusField;
    }

    /** Hook: a record has been read or a new one started: the focus goes to the initial focus field. */
    public void focusFirst() {
	JComponent focus = getInitialFocus();
	if (focus != null && focus.isShowing()) UiUtil.requestFocus(focus);
    }

    /** Whether the records of the form keep attached documents (the window's Documentos tab lists them). */
    public void setDocumentsEnabled(boolean enabled) {
	documentsEnabled = enabled;
    }

    public boolean isDocumentsEnabled() {
	return documentsEnabled;
    }

    private boolean documentsEnabled;

    public void setInsertEnabled(boolean enabled) {
	insertEnabled = enabled;
    }

    public void setDeleteEnabled(boolean enabled) {
	deleteEnabled = enabled;
    }

    /** Whether the Search command lists the records. */
    public void setSearchEnabled(boolean enabled) {
	searchEnabled = enabled;
    }

    /** Whether the Print command prints the record of this form. */
    public void setPrintEnabled(boolean enabled) {
	printEnabled = enabled;
    }

    public boolean isPrintEnabled() {
	return printEnabled;
    }

    /** Whether the record of this form may be copied into a new one. */
    public void setCopyEnabled(boolean enabled) {
	copyEnabled = enabled;
    }

    public boolean isCopyEnabled() {
	return copyEnabled;
    }

    private boolean printEnabled = true, copyEnabled = true;

    public boolean isInsertEnabled() {
	return insertEnabled;
    }

    public boolean isDeleteEnabled() {
	return deleteEnabled;
    }

    /** Whether the records may be changed: the fields are enabled or not. */
    public void setEditable(boolean editable) {
	this.editable = editable;
	for (int i = 1; i <= row.size(); i++)
	    if (row.getField(i) instanceof JComponent c) c.setEnabled(editable && !BaseFrame.isLocked(c));
    }

    public boolean isEditable() {
	return editable;
    }

    /** Whether the form only shows its records. */
    public boolean isReadOnly() {
	return !editable;
    }

    /** A new record starts with the value the user last gave the field, kept in the user's preferences under the key. */
    public void setPreferenceKey(ValueSource field, String key) {
	java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userNodeForPackage(BaseForm.class).node(getClass().getSimpleName());
	setDefault(field, (ValueSource) () -> prefs.get(key, null));
	onChange(field, () -> {
	    if (field.getObject() == null) prefs.remove(key);
	    else prefs.put(key, String.valueOf(field.getObject()));
	});
    }

    /** In query mode the form only shows records: it stores none. */
    public void setQueryMode(boolean queryMode) {
	this.queryMode = queryMode;
    }

    /** The field keeps its value when the form starts a new record. */
    public void keepValue(Object field) {
	kept.add(field);
    }

    /** The field keeps its value when the form starts a new record, or no longer does. */
    public void keepValue(Object field, boolean keep) {
	if (keep) keepValue(field);
	else kept.remove(field);
    }

    private boolean relatedEnabled, descending;
    private String permissionKey;

    /** Whether the window offers its Related command (Relacionado) for this form. */
    public void setRelatedEnabled(boolean enabled) {
	relatedEnabled = enabled;
    }

    public boolean isRelatedEnabled() {
	return relatedEnabled;
    }

    /** Hook: the Related command of the window: opens what the record refers to. */
    public void openRelated() {
    }

    /** The search list shows the records from the last to the first. */
    public void setDescending(boolean descending) {
	this.descending = descending;
    }

    /** The permission that saving and deleting the form's records needs. */
    public void setPermissionKey(String key) {
	permissionKey = key;
    }

    private void checkPermission() throws SQLException {
	if (permissionKey != null && getContext() != null && !getContext().hasPermission(permissionKey))
	    throw new SQLException("No tiene permiso para modificar " + (title == null ? table : title));
    }

    /** Whether the form shows no record: none read, and nothing typed in a new one. */
    public boolean isEmptyRecord() {
	return isNewRecord() && !isModified();
    }

    /** A code whose name is read from the table, and whose search key lists the table's codes and names. */
    public void addSearchLookup(TextField code, ValueSource name, String table, String caption) {
	addLookup(code, name, table, caption);
	setSimpleLookup(code, table, caption);
    }

    /**
     * The search key in the field of the last key column (keys comma separated) lists the rows of the
     * table in the order given, and the row chosen fills the row's columns.
     */
    public void addSearchList(String keys, DataRow listRow, String table, String order) {
	String[] k = keys.split(",");
	String column = k[k.length - 1].trim();
	if (!(listRow.getField(column) instanceof JComponent c)) return;
	c.getInputMap(JComponent.WHEN_FOCUSED).put(UiUtils.searchKeyStroke(), "search");
	c.getActionMap().put("search", new javax.swing.AbstractAction() {
	    @Override
	    public void actionPerformed(java.awt.event.ActionEvent e) {
		if (!c.isEnabled()) return;
		TableDefinition list = new TableDefinition(getContext(), title, table, keys);
		if (getContext() == null) list.connection = getConnection();
		list.sortKey = order;
		for (int i = 1; i <= listRow.size(); i++) list.addColumn(listRow.getColumnName(i), listRow.getColumnName(i), 10, null);
		list.search(column, listRow, false);
		refreshLookups();
	    }
	});
    }

    /**
     * The other columns of the row are read with the record from a table function of the engine
     * (FROM function (keys) X), given the record's key columns (comma separated); the callers mark
     * the row as required, the function always returns one for a record of the table. The form's grid
     * reads them for each of its rows.
     */
    public void addSelect(String keys, DataRow selectRow, String function, boolean required) {
	String[] k = keys.split(",");
	List<String> names = otherColumns(k, selectRow);
	StringBuilder sql = new StringBuilder("SELECT ");
	for (int i = 0; i < names.size(); i++) sql.append(i > 0 ? "," : "").append("X.").append(names.get(i));
	sql.append(" FROM ").append(table).append(" T,").append(function).append(" (");
	// A key of the row may stand for a column of the record under another name (the field it holds).
	String[] columns = new String[k.length];
	for (int i = 0; i < k.length; i++) {
	    Object field = keyField(selectRow, k[i]);
	    columns[i] = rowColumnOf(field) != null ? rowColumnOf(field) : k[i].trim();
	}
	for (int i = 0; i < k.length; i++) sql.append(i > 0 ? "," : "").append("T.").append(columns[i]);
	sql.append(") X WHERE ");
	for (int i = 0; i < k.length; i++) sql.append(i > 0 ? " AND " : "").append("T.").append(columns[i]).append("=?");
	addRowJoin(new RowJoin(sql.toString(), k, selectRow, names));
    }

    /** A select or a server procedure that gives columns of the record (addSelect, addProcedure): its statement, its key columns, its row and the columns it gives. */
    private record RowJoin(String sql, String[] keys, DataRow row, List<String> names) {}

    private final List<RowJoin> rowJoins = new ArrayList<>();

    /** Reads the join's columns with the record; the form's grid reads them for each of its rows (readRowJoins). */
    private void addRowJoin(RowJoin join) {
	rowJoins.add(join);
	queryJoins.add(() -> readJoin(join.sql, keyValues(join.keys, join.row, null), join.row, join.names, ""));
    }

    /**
     * The other columns of the row are read with the record from a server procedure, called with the
     * values of the key columns (comma separated); the form's grid reads them for each of its rows.
     */
    public void addProcedure(String keys, DataRow procedureRow, String procedure) {
	String[] k = keys.split(",");
	addRowJoin(new RowJoin("CALL " + procedure + " (" + "?,".repeat(k.length - 1) + "?)", k, procedureRow, otherColumns(k, procedureRow)));
    }

    /** Gives a row of the form's grid the columns (#NAME) that the form's selects and procedures give its record, read with the row's key. */
    void readRowJoins(DataRow gridRow) {
	for (RowJoin p : rowJoins)
	    if (p.names.stream().anyMatch(n -> gridRow.indexOf("#" + n) > 0)) readJoin(p.sql, keyValues(p.keys, p.row, gridRow), gridRow, p.names, "#");
    }

    /** The columns of the row that are not its keys. */
    private static List<String> otherColumns(String[] keys, DataRow row) {
	List<String> names = new ArrayList<>();
	for (int i = 1; i <= row.size(); i++)
	    if (!Arrays.asList(keys).contains(row.getColumnName(i))) names.add(row.getColumnName(i));
	return names;
    }

    /** The field of the record that a key of the row stands for: the field it holds, or the field it is bound to. */
    private static Object keyField(DataRow row, String key) {
	return row.getValue(key.trim()) instanceof ValueSource held ? held : row.getField(key.trim());
    }

    /** The values of the keys of the row: as it holds them, or those of a grid's row in the columns of the record they stand for. */
    private Object[] keyValues(String[] keys, DataRow row, DataRow gridRow) {
	Object[] values = new Object[keys.length];
	for (int i = 0; i < keys.length; i++) {
	    String column = gridRow == null ? null : rowColumnOf(keyField(row, keys[i]));
	    values[i] = column != null ? gridRow.getValue(column) : plainValue(row.getValue(keys[i].trim()));
	}
	return values;
    }

    /** A value of a row, read through the field that a row may hold in place of a value. */
    private static Object plainValue(Object value) {
	return value instanceof ValueSource s ? s.getObject() : value;
    }

    /** Reads the columns named, each after the prefix, from the first row of the statement given the key values (none with an empty one). */
    private void readJoin(String sql, Object[] keys, DataRow target, List<String> names, String prefix) {
	Object[] values = new Object[names.size()];
	if (Arrays.stream(keys).noneMatch(BaseForm::isEmpty) && getConnection() != null)
	    try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
		for (int i = 0; i < keys.length; i++) ps.setObject(i + 1, keys[i]);
		try (ResultSet rs = ps.executeQuery()) {
		    if (rs.next()) for (int i = 0; i < values.length; i++) values[i] = rs.getObject(names.get(i));
		}
	    } catch (SQLException e) {
		throw sneaky(e);
	    }
	for (int i = 0; i < values.length; i++) target.set(prefix + names.get(i), values[i]);
    }

    /**
     * A calculation run on the values of the record: when the form shows another record, and when
     * the user changes a field of it.
     */
    public void addRowListener(Callback listener) {
	onRecordChanged(listener);
	rowListeners.add(listener);
    }

    /** Runs the action when the user changes the value of the field. */
    public void onChange(Object field, Callback action) {
	Runnable run = () -> {
	    // A check box set while the record is emptied is no change of the user's.
	    if (clearing) return;
	    // The action sees what the lookups keyed on the field read for its new value, and what the later lookups
	    // keyed on a value that those read give in turn (a customer's representative, then its commission).
	    Map<Lookup, List<Object>> keys = new java.util.HashMap<>();
	    for (Lookup l : lookups) keys.put(l, Arrays.asList(l.codeValues()));
	    for (Lookup l : lookups)
		if ((l.target == null ? l.code : l.target.getField(l.keys[0].trim())) == field || !keys.get(l).equals(Arrays.asList(l.codeValues())))
		    l.refresh();
	    BaseFrame frame = getFrame();
	    if (frame != null) frame.run(action);
	    else try {
		action.run();
	    } catch (Exception e) {
		throw sneaky(e);
	    }
	};
	if (field instanceof javax.swing.AbstractButton b) b.addItemListener(e -> run.run());
	else if (field instanceof JTextComponent t) {
	    Object[] last = { null };
	    boolean[] entered = { false };
	    Runnable commit = () -> {
		if (entered[0] && !Objects.equals(last[0], valueOf(field))) {
		    last[0] = valueOf(field);
		    run.run();
		}
	    };
	    t.addFocusListener(new FocusAdapter() {
		@Override
		public void focusGained(FocusEvent e) {
		    last[0] = valueOf(field);
		    entered[0] = true;
		}

		@Override
		public void focusLost(FocusEvent e) {
		    commit.run();
		    entered[0] = false;
		}
	    });
	    // The tool bar's buttons take no focus: Save first commits the field the user is still in.
	    pendingEdits.add(commit);
	    searchedEdits.computeIfAbsent(field, f -> new ArrayList<>()).add(() -> {
		last[0] = valueOf(field);
		run.run();
	    });
	} else if (field instanceof javax.swing.JComboBox<?> c) c.addActionListener(e -> run.run());
    }

    /** Runs the action each time the user types in the field, before its value is committed. */
    public void addInputListener(JTextComponent field, Callback action) {
	field.addKeyListener(new java.awt.event.KeyAdapter() {
	    @Override
	    public void keyReleased(java.awt.event.KeyEvent e) {
		BaseFrame frame = getFrame();
		if (frame != null) frame.run(action);
	    }
	});
    }

    /**
     * Runs a piece of database work as one transaction: it is committed when it ends and rolled back
     * when it fails, and the failure is reported.
     */
    public void runTask(Callback work) {
	try {
	    transaction(getConnection(), work);
	} catch (Exception e) {
	    handleError(e);
	}
    }

    /** Runs the work as one transaction of the connection: committed when it ends; rolled back, its error passed on, when it fails. */
    static void transaction(Connection con, Callback work) throws Exception {
	try {
	    work.run();
	    if (con != null && !con.getAutoCommit()) con.commit();
	} catch (Exception e) {
	    try {
		if (con != null && !con.getAutoCommit()) con.rollback();
	    } catch (SQLException ignored) {
	    }
	    throw e;
	}
    }

    /**
     * Runs a piece of database work whose failure the caller handles: the work is rolled back and its
     * error (an SQLException too) is passed on to the caller.
     */
    public void runSql(Callback work) throws ValidationException, EOFException, FileNotFoundException,
	    InterruptedIOException, SocketException {
	try {
	    work.run();
	} catch (Exception e) {
	    try {
		Connection con = getConnection();
		if (con != null && !con.getAutoCommit()) con.rollback();
	    } catch (SQLException ignored) {
	    }
	    throw sneaky(e);
	}
    }

    /** Reports an error in the form's window. */
    public void handleError(Throwable error) {
	BaseFrame frame = getFrame();
	if (frame != null) frame.showError(error);
	else UiUtil.showError(null, error);
    }

    public void setFieldEnabled(Object field, boolean enabled) {
	if (field instanceof JComponent c) c.setEnabled(enabled && !BaseFrame.isLocked(c));
    }

    /** F3 on the field opens the search list given; the row chosen fills what the search writes to. */
    public void setSearch(Object field, TableDefinition search) {
	if (!(field instanceof JComponent c)) return;
	c.getInputMap(JComponent.WHEN_FOCUSED).put(UiUtils.searchKeyStroke(), "search");
	c.getActionMap().put("search", new javax.swing.AbstractAction() {
	    @Override
	    public void actionPerformed(java.awt.event.ActionEvent e) {
		if (!c.isEnabled()) return;
		Object before = valueOf(field);
		BaseFrame frame = getFrame();
		if (frame != null) frame.run(() -> search.search(null, null, false));
		else search.search(null, null, false);
		// The row chosen changes the field as the user's typing does: its change actions run.
		if (!Objects.equals(before, valueOf(field))) for (Runnable edit : searchedEdits.getOrDefault(field, List.of())) edit.run();
	    }
	});
    }

    /**
     * The search key in the field of the column opens the list of a table definition (by the name
     * the main window registers it under), and the row chosen fills the row's columns.
     */
    public void addSearch(String column, DataRow row, String definition) {
	DialogWindow.addSearch(getContext(), column, row, definition);
    }

    /** F3 on the code field lists the codes and names of a code table; the code chosen goes into the field. */
    public void setSimpleLookup(TextField code, String table, String caption) {
	DataRow target = new DataRow();
	target.bind("CODIGO", code);
	code.getInputMap(JComponent.WHEN_FOCUSED).put(UiUtils.searchKeyStroke(), "search");
	code.getActionMap().put("search", new javax.swing.AbstractAction() {
	    @Override
	    public void actionPerformed(java.awt.event.ActionEvent e) {
		if (!code.isEnabled()) return;
		new TableDefinition(getContext(), caption, table, code.getColumns(), 30).search("CODIGO", target, false);
		refreshLookups();
	    }
	});
    }

    /** Lets the user type in a field or not; the field stays enabled and readable. */
    public void setFieldEditable(Object field, boolean editable) {
	if (field instanceof JTextComponent c) c.setEditable(editable && !BaseFrame.isLocked(c));
	else setFieldEnabled(field, editable);
    }

    /**
     * The column that a field shows: its column in the record, or for the name field of a lookup the
     * joined column of the other table (as the form's grids name it).
     */
    /** The column of the record's row that the field is bound to, or null. */
    private String rowColumnOf(Object field) {
	for (int i = 1; i <= row.size(); i++) if (row.getField(i) == field) return row.getColumnName(i);
	return null;
    }

    /** Whether a lookup writes the field into a column of the record itself or of its sub records (through the bindings that copy into it). */
    private boolean ownColumn(Object field) {
	for (Object[] s : subRecords) for (int i = 1; i <= ((DataRow) s[1]).size(); i++) if (((DataRow) s[1]).getField(i) == field) return true;
	return rowColumnOf(field) != null || field instanceof lib.util.FieldValue f && ownColumn(f.getField());
    }

    public String columnOf(Object field) {
	if (field instanceof String name && row.indexOf(name) > 0) return name;
	for (int i = 1; i <= row.size(); i++) if (row.getField(i) == field) return row.getColumnName(i);
	// A value that a select or a procedure gives the record is a column of the grid's own rows, read for each row (readRowJoins).
	for (RowJoin p : rowJoins) for (String n : p.names) if (p.row.getField(n) == field) return "#" + n;
	for (Lookup l : lookups) {
	    // A contact's name is the NOMBREF of its CONTACTOS row, which the grids join after the contact's table.
	    if (l.name != null && l.name == field && Lookup.CONTACT_TABLES.contains(l.table.toUpperCase())) return aliasOf(l) + "X.NOMBREF";
	    if (l.name != null && l.name == field) return aliasOf(l) + ".NOMBRE";
	    if (l.target != null)
		for (String n : l.targetColumns()) if (l.target.getField(n) == field) return aliasOf(l) + "." + n;
	}
	return null;
    }

    String aliasOf(Lookup lookup) {
	if (lookup.alias == null) {
	    int n = 0;
	    for (Lookup l : lookups) if (l != lookup && l.alias != null && l.table.equals(lookup.table)) n++;
	    lookup.alias = n == 0 ? lookup.table : lookup.table + n;
	}
	return lookup.alias;
    }

    // ---- state

    public boolean isNewRecord() {
	return originalKey == null;
    }

    /** The key values of the record on the form. */
    public Object[] getKey() {
	Object[] key = new Object[keyColumns.length];
	for (int i = 0; i < key.length; i++) key[i] = row.getValue(keyColumns[i]);
	return key;
    }

    /** The values of the record as read (or as a new record started, or as last saved). */
    public DataRow getOriginalRow() {
	// Before a record is shown it is the form's empty row (a form may bind a column of it).
	if (originalRow == null) originalRow = new DataRow(row);
	return originalRow;
    }

    /** Whether a value of the form or of its sub records differs from the one read, or the record is marked as changed. */
    public boolean isModified() {
	if (markedChanged) return true;
	if (originalRow == null) return false;
	if (differs(row, originalRow)) return true;
	for (Object[] s : subRecords) if (differs((DataRow) s[1], (DataRow) s[3])) return true;
	return false;
    }

    /** Whether a column of the row holds another value than in the copy of it kept (none before a record is shown). */
    private static boolean differs(DataRow now, DataRow was) {
	for (int i = 1; was != null && i <= now.size(); i++)
	    if (!Objects.equals(now.getValue(i), was.getValue(now.getColumnName(i)))) return true;
	return false;
    }

    /** Keeps the values of the record and of its sub records as read, started or saved: isModified compares with them. */
    private void keepOriginal() {
	originalRow = new DataRow(row);
	for (Object[] s : subRecords) s[3] = new DataRow((DataRow) s[1]);
    }

    /** Whether a detail form has a line with changes not saved: the record waits for it. */
    public boolean isBlocked() {
	for (FormBase d : details) if (d.isModified()) return true;
	return false;
    }

    /** The columns of the record (of the table given, the form's own) whose values its detail forms take as their leading key. */
    public void addDetail(String table, DataRow link) {
	detailLink = new String[link.size()];
	for (int i = 0; i < detailLink.length; i++) detailLink[i] = link.getColumnName(i + 1);
    }

    String[] detailLink;

    /** The key values of the record as it was read (null for a new one). */
    Object[] getOriginalKey() {
	return originalKey;
    }

    // ---- records

    /** Hook: leaves the form empty for a new record, with the default values. */
    public void newRecord() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
	    SocketException {
	originalKey = null;
	try {
	    readSubRecords();
	} catch (SQLException e) {
	    throw sneaky(e);
	}
	clearing = true;
	for (int i = 1; i <= row.size(); i++) {
	    String name = row.getColumnName(i);
	    // A choice list without the empty option starts on its first option, as the list shows it.
	    boolean choice = row.getField(i) instanceof ComboBox c && c.getItemCount() > 0 && !c.hasEmptyOption();
	    if (!isLinked(name) && !kept.contains(row.getField(i)) && !choice) row.set(name, null);
	    if (choice && (!isLinked(name) && !kept.contains(row.getField(i)) || ((ComboBox) row.getField(i)).getSelectedIndex() < 0))
		((ComboBox) row.getField(i)).setSelectedIndex(0);
	}
	for (Object f : defaults.keySet()) restoreDefault(f);
	clearing = false;
	refreshDefaults();
	for (Lookup l : lookups) l.readCodes = null;
	refreshLookups();
	keepOriginal();
	refreshState();
	recordChanged();
	for (FormBase d : details) d.masterChanged();
	focusFirst();
    }

    /** Hook: sets the defaults that depend on other values, when a new record starts. */
    public void refreshDefaults() throws ValidationException, EOFException, FileNotFoundException,
	    InterruptedIOException, SocketException {
    }

    /** newRecord for the form's own calls, which pass its refusals on unchecked. */
    void clear() {
	try {
	    newRecord();
	} catch (Exception e) {
	    throw sneaky(e);
	}
    }

    /** Whether a column takes its value from the master record. */
    boolean isLinked(String column) {
	return false;
    }

    /** Starts the form on the record of a key (its values, or the one value), or on a new record when null. */
    public void open(Object key) {
	if (key == null) clear();
	else load(key instanceof Object[] values ? values : new Object[] { key });
    }

    /** Reads the record whose key columns the values hold; without values the form starts a new record. */
    public boolean loadRecord(DataRow values) {
	if (values == null) return load((Object[]) null);
	Object[] key = new Object[keyColumns.length];
	for (int i = 0; i < key.length; i++) key[i] = values.getValue(keyColumns[i]);
	return load(key);
    }

    /** Reads the record with the given key; false when there is none (the form is then left as it was). A null key starts a new record. */
    public boolean load(Object... key) {
	if (key == null) {
	    clear();
	    return false;
	}
	try {
	    if (!read(key)) return false;
	    afterLoad();
	    refreshState();
	    recordChanged();
	    focusFirst();
	} catch (Exception e) {
	    throw sneaky(e);
	}
	for (FormBase d : details) d.masterChanged();
	return true;
    }

    private boolean read(Object[] key) throws SQLException {
	StringBuilder sql = new StringBuilder("SELECT ");
	int n = row.size();
	for (int i = 0; i < n; i++) sql.append(i > 0 ? ", " : "").append(row.getColumnName(i + 1));
	sql.append(" FROM ").append(table).append(whereKey());
	Object[] values = new Object[n];
	try (PreparedStatement ps = getConnection().prepareStatement(sql.toString())) {
	    for (int i = 0; i < key.length; i++) ps.setObject(i + 1, key[i]);
	    try (ResultSet rs = ps.executeQuery()) {
		if (!rs.next()) return false;
		for (int i = 0; i < n; i++) values[i] = rs.getObject(i + 1);
	    }
	}
	for (int i = 0; i < n; i++) row.set(row.getColumnName(i + 1), values[i]);
	originalKey = key.clone();
	readSubRecords();
	showLookups();
	keepOriginal();
	return true;
    }

    /**
     * Shows the record as the database gave it back after a command (INSERT, UPDATE) that a
     * procedure ran: the columns of the form's row that the result set holds; it is then the record
     * stored. A DELETE leaves no record to show: what it gives back (the totals of a line's
     * document) is read by the forms that override this.
     */
    protected void loadRow(ResultSet rs, String action) throws EOFException, FileNotFoundException,
	    InterruptedIOException, SocketException, SQLException {
	if ("DELETE".equals(action)) return;
	java.sql.ResultSetMetaData meta = rs.getMetaData();
	for (int i = 1; i <= meta.getColumnCount(); i++)
	    if (row.indexOf(meta.getColumnLabel(i)) > 0) row.set(meta.getColumnLabel(i), rs.getObject(i));
	originalKey = getKey();
	showLookups();
	keepOriginal();
	changed();
    }

    /**
     * Hook: reads the record on the form again; a new record whose original row was given the key of
     * a stored one (a procedure's result loaded into it) reads that record.
     */
    public void refresh() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
	    SocketException {
	if (!isNewRecord()) load(originalKey);
	else if (originalRow != null) {
	    Object[] key = new Object[keyColumns.length];
	    for (int i = 0; i < key.length; i++) key[i] = originalRow.getValue(keyColumns[i]);
	    if (!Arrays.asList(key).contains(null)) load(key);
	}
    }

    /**
     * Reads the record whose key the user has typed. When there is none, the form goes on with a new
     * record with that key, if new records are allowed.
     */
    public void locate() throws ValidationException {
	Object[] key = getKey();
	for (Object k : key) if (isEmpty(k)) return;
	if (!isNewRecord() && Arrays.equals(key, originalKey)) return;
	if (load(key)) return;
	if (!insertEnabled) throw new ValidationException(title == null ? table : title);
	// A new record keeps what has been typed, its fields empty or as their defaults gave them taking the defaults
	// that the key typed gives (an order's zone its customer, which the zone's lookup has just read); one shown
	// before is cleared but for the key typed, whose lookups are read again.
	if (isNewRecord()) {
	    for (Object f : defaults.keySet()) if (isEmpty(valueOf(f)) || Objects.equals(valueOf(f), given.get(f))) restoreDefault(f);
	    return;
	}
	Map<String, Object> typed = new LinkedHashMap<>();
	for (String k : keyColumns) typed.put(k, row.getValue(k));
	clear();
	for (Map.Entry<String, Object> e : typed.entrySet()) row.set(e.getKey(), e.getValue());
	refreshLookups();
    }

    /** Hook: the fields whose state (enabled or not) follows the values of the record follow them. */
    public void refreshState() {
    }

    /** Runs the action each time the form shows another record, read or new. */
    public void onRecordChanged(Callback action) {
	recordActions.add(action);
    }

    private void recordChanged() {
	markedChanged = false;
	try {
	    for (Callback action : recordActions) action.run();
	} catch (Exception e) {
	    throw sneaky(e);
	}
    }

    /** Hook: a record has just been read. */
    public void afterLoad() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
	    SocketException {
    }

    /** Hook: checks the record: the required fields, the lookups and the validators. */
    public void validate() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
	    SocketException {
	for (Map.Entry<Object, String> r : required.entrySet())
	    if (isEmpty(valueOf(r.getKey()))) throw new ValidationException(r.getValue());
	for (Lookup l : lookups)
	    if (!l.refresh(true) && !l.onOwnKey() && !links.contains(l) && !l.copiesOnly()) throw new ValidationException(l.caption != null ? l.caption : l.table);
	for (Callback v : validators) {
	    try {
		v.run();
	    } catch (ValidationException | RuntimeException e) {
		throw e;
	    } catch (Exception e) {
		throw sneaky(e);
	    }
	}
    }

    /** Hook: asked once the record is valid; false leaves it unsaved. */
    public boolean confirmSave() throws java.io.IOException, SQLException {
	return true;
    }

    /** Whether the Save command may store the record: the form is editable, and takes new records. */
    public boolean canAccept() {
	return editable && (insertEnabled || !isNewRecord());
    }

    private boolean markedChanged, clearing;

    /** Marks the record as changed (or not) whatever its values, until it is saved or another is shown. */
    public void markChanged(boolean changed) {
	markedChanged = changed;
    }

    /** Hook: the record is about to be written (store), once it has been checked. */
    public void beforeSave() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException,
	    SQLException {
    }

    /** Hook: the Copy command of the window (setCopyEnabled): the record is copied into a new one. */
    public void copyRecord() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
	    SocketException {
    }

    /** Whether the form has a Copy command of its own (it overrides copyRecord). */
    boolean copies() {
	try {
	    return getClass().getMethod("copyRecord").getDeclaringClass() != BaseForm.class;
	} catch (NoSuchMethodException e) {
	    return false;
	}
    }

    /** The Save command: checks the record, then stores it and commits. */
    public void save() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
	    SocketException, SQLException {
	if (queryMode) return;
	for (Runnable edit : pendingEdits) edit.run();
	checkPermission();
	validate();
	if (isNewRecord() && !insertEnabled) throw new ValidationException(title == null ? table : title);
	if (!isNewRecord() && Arrays.stream(keyColumns).anyMatch(k -> !Objects.equals(row.getValue(k), getOriginalRow().getValue(k)))) changeKey();
	try {
	    if (!confirmSave()) return;
	} catch (java.io.IOException e) {
	    throw sneaky(e);
	}
	store();
	commit();
	originalKey = getKey();
	keepOriginal();
	markedChanged = false;
	changed();
	afterSave();
    }

    /** Hook: writes the record, inserting a new one or updating the one read. */
    public void store() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
	    SocketException {
	try {
	    beforeSave();
	    if (isNewRecord()) insertRecord();
	    else updateRecord();
	} catch (SQLException e) {
	    throw sneaky(e);
	}
    }

    /**
     * The server procedure (FRM_...) that stores the form's records instead of plain statements: it
     * is called ('INSERT', values, context), ('UPDATE', key, values, context) or ('DELETE', key,
     * context), and the record it gives back is shown.
     */
    public void setProcedure(String name) {
	procedure = name;
    }

    /** The server procedure that stores the form's records, or null when plain statements do. */
    public String getProcedureName() {
	return procedure;
    }

    /** The context value sent to the procedure with each command (a field's value as it is then); the form's table when none is set. */
    public void setDetailData(Object data) {
	detailData = data;
    }

    /** Runs a command of the form's procedure and shows the record it gives back. */
    private void call(String command, Object... args) {
	XArray params = XArray.valueOf(command);
	params.addAll(Arrays.asList(args));
	// A procedure's last argument is its context (FRM_VENALBLIN's risk flag), or else the form's table.
	params.add(detailData instanceof ValueSource v ? v.getObject() : detailData != null ? detailData : table);
	StringBuilder sql = new StringBuilder("CALL ").append(procedure).append(" (");
	for (int i = 0; i < params.size(); i++) sql.append(i > 0 ? ",?" : "?");
	try (PreparedStatement ps = getConnection().prepareStatement(sql.append(')').toString())) {
	    for (int i = 0; i < params.size(); i++) ps.setObject(i + 1, params.get(i));
	    if (ps.execute()) try (ResultSet rs = ps.getResultSet()) {
		if (rs.next()) loadRow(rs, command);
	    }
	} catch (Exception e) {
	    throw sneaky(e);
	}
    }

    /** Whether a new record left without its (last) key column gets the next one free when inserted. */
    public void setAutoCode(boolean auto) {
	autoCode = auto;
    }

    /** The key columns, the last of which the form numbers itself on insert (the next after the highest). */
    public void setNumberedKey(String names) {
	setKeyColumns(names);
	setAutoCode(true);
    }

    private void assignCode() {
	int last = keyColumns.length - 1;
	if (last < 0 || !isEmpty(row.getValue(keyColumns[last]))) return;
	StringBuilder sql = new StringBuilder("SELECT ").append(keyColumns[last]).append(" FROM ").append(table).append(" ORDER BY ");
	for (int i = 0; i <= last; i++) sql.append(i == 0 ? "" : ",").append(keyColumns[i]).append(" DESC");
	for (int i = 0; i < last; i++) sql.append(i == 0 ? " INDEX " : ",").append(keyColumns[i]).append("=?");
	try (PreparedStatement ps = getConnection().prepareStatement(sql.toString())) {
	    for (int i = 0; i < last; i++) ps.setObject(i + 1, row.getValue(keyColumns[i]));
	    try (ResultSet rs = ps.executeQuery()) {
		Object max = rs.next() ? rs.getObject(1) : null;
		// A key that is not a number (a date, a code) is the user's own.
		if (max == null || max instanceof Number) row.set(keyColumns[last], (max == null ? 0 : ((Number) max).intValue()) + 1);
	    }
	} catch (SQLException e) {
	    throw sneaky(e);
	}
    }

    private XMap valueMap() {
	XMap map = new XMap();
	for (int i = 1; i <= row.size(); i++) map.put(row.getColumnName(i), row.getValue(i));
	// A sub record of the procedure's own table (its context, FRM_CLIENTES's CLIENTES) goes with the call.
	for (Object[] s : subRecords)
	    if (s[2].equals(detailData)) for (int i = 1; i <= ((DataRow) s[1]).size(); i++) map.put(((DataRow) s[1]).getColumnName(i), ((DataRow) s[1]).getValue(i));
	return map;
    }

    /**
     * Hook: inserts the record with its sub records; a form that writes its record itself (USER_ADMIN
     * writes the user's USUARIOS row) writes its sub records too.
     */
    public void insertRecord() throws ValidationException, EOFException, FileNotFoundException,
	    InterruptedIOException, SocketException, SQLException {
	if (procedure != null) {
	    call("INSERT", valueMap());
	    storeSubRecords();
	    return;
	}
	if (autoCode) assignCode();
	int n = row.size();
	StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (");
	for (int i = 0; i < n; i++) sql.append(i > 0 ? ", " : "").append(row.getColumnName(i + 1));
	sql.append(") VALUES (");
	for (int i = 0; i < n; i++) sql.append(i > 0 ? ", ?" : "?");
	execute(sql.append(')').toString(), values());
	storeSubRecords();
    }

    /** Hook: the key of the record shown is to be changed; a form whose record keeps its key refuses by throwing. */
    public void changeKey() throws SQLException {
    }

    /** Hook: updates the record read, by its original key, with its sub records (as insertRecord). */
    public void updateRecord() throws ValidationException, EOFException, FileNotFoundException,
	    InterruptedIOException, SocketException, SQLException {
	if (procedure != null) {
	    call("UPDATE", XArray.valueOf(originalKey), valueMap());
	    storeSubRecords();
	    return;
	}
	int n = row.size();
	StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
	for (int i = 0; i < n; i++) sql.append(i > 0 ? ", " : "").append(row.getColumnName(i + 1)).append(" = ?");
	Object[] values = Arrays.copyOf(values(), n + originalKey.length);
	System.arraycopy(originalKey, 0, values, n, originalKey.length);
	execute(sql.append(whereKey()).toString(), values);
	storeSubRecords();
    }

    private Object[] values() {
	Object[] values = new Object[row.size()];
	for (int i = 0; i < values.length; i++) values[i] = row.getValue(i + 1);
	return values;
    }

    /** Runs a statement of the form with its values as parameters. */
    void execute(String sql, Object[] values) {
	try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
	    for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
	    ps.executeUpdate();
	} catch (SQLException e) {
	    throw sneaky(e);
	}
    }

    private void commit() {
	try {
	    Connection con = getConnection();
	    if (!con.getAutoCommit()) con.commit();
	} catch (SQLException e) {
	    throw sneaky(e);
	}
    }

    /** The Delete command: deletes the record on the form and leaves the form empty. */
    public void delete() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
	    SocketException, SQLException {
	if (isNewRecord()) return;
	if (!deleteEnabled) throw new ValidationException(title == null ? table : title);
	checkPermission();
	validateDelete();
	if (!confirmDelete()) return;
	deleteRecord();
	commit();
	newRecord();
	changed();
	afterSave();
    }

    /** Hook: refuses (by throwing) to delete the record. */
    public void validateDelete() throws ValidationException, EOFException, FileNotFoundException,
	    InterruptedIOException, SocketException, SQLException {
    }

    /** Hook: asked before deleting; false keeps the record. */
    public boolean confirmDelete() throws ValidationException, EOFException, FileNotFoundException,
	    InterruptedIOException, SocketException {
	return true;
    }

    /** Hook: deletes the record read, by its original key. */
    public void deleteRecord() throws ValidationException, EOFException, FileNotFoundException,
	    InterruptedIOException, SocketException {
	if (procedure != null) call("DELETE", XArray.valueOf(originalKey));
	else execute("DELETE FROM " + table + whereKey(), originalKey);
    }

    /** Hook: the record has been saved or deleted and committed. */
    public void afterSave() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
	    SocketException {
    }

    /** Whether the window offers its Test command (Probar) for this form. */
    public void setTestEnabled(boolean enabled) {
	testEnabled = enabled;
    }

    public boolean isTestEnabled() {
	return testEnabled;
    }

    /** Hook: the Test command of the window: a trial of what the form shows (a mail sent with its settings). */
    public void runTest() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
	    SocketException {
    }

    /** Hook: the Print command of the window. */
    public void print() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
	    SocketException, java.sql.SQLException {
    }

    /** Whether the window offers its Send command (the tax submission of the records) for this form. */
    public void setSendEnabled(boolean enabled) {
	sendEnabled = enabled;
    }

    public boolean isSendEnabled() {
	return sendEnabled;
    }

    /** Hook: the Send command of the window. */
    public void openSend() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
	    SocketException {
    }

    /** Whether the window offers its Menu command for this form. */
    public void setMenuEnabled(boolean enabled) {
	menuEnabled = enabled;
    }

    public boolean isMenuEnabled() {
	return menuEnabled;
    }

    /** Hook: the Menu command of the window: the other actions of the form. */
    public void showMenu() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
	    SocketException, SQLException {
    }

    /** The table has changed: the grids that show it follow, and the lines follow a master saved. */
    void changed() {
	for (FormBase d : details) d.masterChanged();
    }

    /** The records the list offers from now on: those of the filter, or all (null). */
    public void applyFilter(RecordFilter filter) {
	this.filter = filter;
    }

    /** The filter of the list, made (with no condition) on first use. */
    public RecordFilter getFilter() {
	if (filter == null) filter = new RecordFilter(null);
	return filter;
    }

    /**
     * Opens the list of the records and reads the one chosen: the list that the program gives for
     * the table under the form's title and with its key (with its filters, such as the invoices' by
     * customer), else one of the key and search columns.
     */
    public void search() {
	if (!searchEnabled) return;
	TableDefinition own = getContext() == null ? null : getContext().getTableDefinition(table);
	boolean mine = own != null && java.util.Objects.equals(own.getTitle(), title);
	for (String k : keyColumns)
	    mine = mine && (Arrays.asList(own.getKeyNames()).contains(k) || Arrays.asList(own.getColumnNames()).contains(k));
	TableDefinition list = mine ? own : new TableDefinition(getContext(), title, table, String.join(",", keyColumns));
	if (getContext() == null) list.connection = getConnection();
	if (filter != null) list.setFilter(filter.getCondition());
	if (filter != null) list.setFilter(filter.getValues());
	// The leading key values that the form gives itself (a contact's type), as loadFirst does, or takes from its master's
	// record (a journal entry's lines), as its grid does, keep the list to its own records.
	DataRow given = new DataRow();
	for (String k : keyColumns) if (row.getField(k) instanceof lib.util.ConstantValue || isLinked(k)) given.set(k, row.getValue(k)); else break;
	if (given.size() > 0) list.setKeyPrefix(given);
	if (list != own) {
	    list.sortKey = sort;
	    if (descending) list.sortKey = String.join(" DESC,", (sort == null ? String.join(",", keyColumns) : sort).split(",")) + " DESC";
	    if (searchTable != null) list.addKeyLink(String.join(",", keyColumns), String.join(",", keyColumns), searchTable, true);
	    for (String k : keyColumns) {
		String caption = k;
		for (int i = 1; i <= row.size(); i++) if (k.equals(row.getColumnName(i))) caption = captionOf(row.getField(i), k);
		list.addColumn(k, caption, 10, k);
	    }
	    for (String[] s : searchColumns) list.addColumn(s[0], s[1], 40, s[0]);
	}
	narrowSearch(list);
	list.search(null, null, false);
	if (list.isFound()) {
	    Object[] key = new Object[keyColumns.length];
	    for (int i = 0; i < key.length; i++) key[i] = list.getSelectedRow().getValue(keyColumns[i]);
	    load(key);
	}
    }

    /** Hook: keeps the search list to the records that the form lists itself (a lines form's grid). */
    void narrowSearch(TableDefinition list) {
    }

    private String captionOf(Object field, String column) {
	if (labels.containsKey(field)) return labels.get(field);
	for (Map.Entry<Object, String> r : required.entrySet()) if (r.getKey() == field) return r.getValue();
	return column.charAt(0) + column.substring(1).toLowerCase();
    }

    String whereKey() {
	StringBuilder sql = new StringBuilder(" WHERE ");
	for (int i = 0; i < keyColumns.length; i++) sql.append(i > 0 ? " AND " : "").append(keyColumns[i]).append(" = ?");
	return sql.toString();
    }

    void refreshLookups() {
	for (Lookup l : lookups) l.refresh();
	for (Runnable q : queryJoins) q.run();
    }

    private boolean showing;

    /** The lookups read the names of a record read or stored, whose own columns keep the values it stores. */
    private void showLookups() {
	showing = true;
	try {
	    refreshLookups();
	} finally {
	    showing = false;
	}
    }

    /**
     * Once the window is shown: typing a key reads its record, typing a code reads its name, and the
     * form starts on a new record.
     */
    void prepare() {
	if (prepared) return;
	prepared = true;
	if (!keyEditable) for (String k : keyColumns) setFieldEditable(row.getField(k), false);
	// A key field left reads its lookups first, so that the record of the key typed starts with their values.
	followLookups();
	for (String k : keyColumns) {
	    int i = row.indexOf(k);
	    if (i > 0 && row.getField(i) instanceof JTextComponent c) c.addFocusListener(new FocusAdapter() {
		@Override
		public void focusLost(FocusEvent e) {
		    BaseFrame frame = getFrame();
		    if (frame != null) frame.run(BaseForm.this::locate);
		}
	    });
	}
	if (autoRegister) {
	    List<JComponent> fields = new ArrayList<>();
	    for (int i = 1; i <= row.size(); i++) if (row.getField(i) instanceof JComponent c) fields.add(c);
	    for (int i = 0; i < fields.size() - 1; i++)
		UiUtil.setNextFocus(fields.get(i), fields.subList(i + 1, fields.size()).toArray(new JComponent[0]));
	}
	for (Callback l : rowListeners) for (int i = 1; i <= row.size(); i++) onChange(row.getField(i), l);
	clear();
	if (opensFirst() && getConnection() != null) loadFirst();
    }

    private boolean followed;

    /** The lookups follow their codes as the user leaves them (the forms', the dialogs' and the process windows' fields), once. */
    void followLookups() {
	if (followed) return;
	followed = true;
	for (Lookup l : lookups)
	    if ((l.target == null ? l.code : l.keyField()) instanceof JTextComponent c)
		c.addFocusListener(new FocusAdapter() {
		@Override
		public void focusLost(FocusEvent e) {
		    // The lookups keyed on a value that this one reads are read again (a customer's representative, then its rate).
		    List<List<Object>> keys = lookups.stream().map(o -> Arrays.asList(o.codeValues())).toList();
		    l.refresh();
		    for (int i = 0; i < lookups.size(); i++) if (!keys.get(i).equals(Arrays.asList(lookups.get(i).codeValues()))) lookups.get(i).refresh();
		}
	    });
    }

    /** Whether the form opens on the first record of its table. */
    boolean opensFirst() {
	return Boolean.TRUE.equals(autoLoad);
    }

    /** Whether Enter in each field of the form goes on to the next field bound, in the order bound. */
    public void setAutoRegister(boolean auto) {
	autoRegister = auto;
    }

    /** Whether the form reads its record again each time its window comes back to the front. */
    public void setAutoRefresh(boolean auto) {
	autoRefresh = auto;
    }

    /** Whether the form opens on the first record of its table when its window opens. */
    public void setAutoLoad(boolean load) {
	autoLoad = load;
    }

    /**
     * Whether the form is a part of a window's record or document (its header, its lines or a tab):
     * the window then opens it on a record, so it never opens on the first record of its table by itself.
     */
    public void setDetailMode(boolean detail) {
	if (detail) setAutoLoad(false);
    }

    private void loadFirst() {
	String columns = String.join(", ", keyColumns);
	// A key value that the form gives itself (a contact's type) keeps it to its own records.
	List<Object> given = new ArrayList<>();
	StringBuilder where = new StringBuilder();
	for (String k : keyColumns) if (!isEmpty(row.getValue(k))) {
	    where.append(given.isEmpty() ? " WHERE " : " AND ").append(k).append(" = ?");
	    given.add(row.getValue(k));
	}
	try (PreparedStatement ps = getConnection().prepareStatement("SELECT " + columns + " FROM " + table + where + " ORDER BY " + columns)) {
	    for (int i = 0; i < given.size(); i++) ps.setObject(i + 1, given.get(i));
	    ResultSet rs = ps.executeQuery();
	    if (!rs.next()) return;
	    Object[] key = new Object[keyColumns.length];
	    for (int i = 0; i < key.length; i++) key[i] = rs.getObject(i + 1);
	    load(key);
	} catch (SQLException e) {
	    throw sneaky(e);
	}
    }

    /** Whether the component is one of the form's fields (or inside one). */
    boolean owns(Component c) {
	for (int i = 1; i <= row.size(); i++)
	    if (row.getField(i) instanceof Component f && (f == c || SwingUtilities.isDescendingFrom(c, f))) return true;
	for (Lookup l : lookups)
	    if (l.code instanceof Component f && (f == c || SwingUtilities.isDescendingFrom(c, f))) return true;
	return false;
    }

    // ---- values of the widgets

    static Object valueOf(Object field) {
	if (field instanceof ValueSource s) return s.getObject();
	if (field instanceof JTextComponent t) return t.getText();
	return null;
    }

    void setValueOf(Object field, Object value) {
	String column = columnOf(field);
	if (column != null && row.indexOf(column) > 0) row.set(column, value);
	else if (field instanceof ValueSource s) s.setObject(value);
    }

    static boolean isEmpty(Object value) {
	return value == null || value instanceof String s && s.isBlank();
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T {
	throw (T) t;
    }
}
