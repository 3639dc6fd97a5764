package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A detail form: the lines of a master record (BaseForm), listed in a grid above the fields of the
 * line being edited. The leading key columns of the lines take the key of the master record; the grid
 * lists the lines of the master's record and choosing one reads it into the fields.
 */
public class FormBase extends BaseForm {

    private BaseForm master;
    private String[] masterColumns;
    private CobrosTable grid;
    private boolean sortAllowed = true;

    /** The kind of document of a document's header form, and whether the document keeps attachments. */
    protected int documentType;
    protected boolean attachments;

    public FormBase(Object owner, String table, String title) {
	super(owner, table, title);
    }

    public FormBase(Object owner, String table, String title, int documentType, boolean attachments) {
	this(owner, table, title);
	this.documentType = documentType;
	this.attachments = attachments;
    }

    /**
     * Links the form to its master: the lines follow the master's current record, and a new line
     * left without its last key column (its number) takes the next one of the master's record.
     */
    public void setMaster(BaseForm master) {
	this.master = master;
	master.details.add(this);
	if (master.detailLink != null) masterColumns = master.detailLink;
	setAutoCode(true);
    }

    /** Links the form to its master by the master's columns given, which fill the leading key columns. */
    public void setMaster(BaseForm master, String masterColumns) {
	setMaster(master);
	this.masterColumns = masterColumns.split(",");
    }

    public BaseForm getMaster() {
	return master;
    }

    /** The settings of the window that shows the form. */
    protected AccountingParams source;

    public void setSource(AccountingParams source) {
	this.source = source;
    }

    /** The kind of the lines the form edits, the table they are kept in (VENPEDLIN, COMPEDLIN), as the line procedures take it. */
    protected String lineType() {
	return table;
    }

    /** The grid of the lines, with the given number of visible rows; the lookups give its joins. */
    public CobrosTable createTable(int visibleRows) {
	grid = new CobrosTable(visibleRows, getConnection(), table, String.join(",", getKeyColumns()), linkCount(), false) {
	    @Override
	    public boolean onRowLoaded(DataRow row) {
		readRowJoins(row);
		return super.onRowLoaded(row);
	    }
	};
	// Its computed columns read the record's columns, as the form reads them, and the lookups' columns that they name.
	for (int i = 1; i <= getRow().size(); i++) grid.addHiddenColumn(getRow().getColumnName(i));
	grid.readable = name -> lookups.stream().anyMatch(l -> l.name != null && name.equals(columnOf(l.name))
		|| l.target != null && l.targetColumns().stream().anyMatch(n -> name.equals(columnOf(l.target.getField(n)))));
	for (Lookup l : lookups) if (l.name != null) grid.addJoin(l.localColumn(), String.join(",", l.keys), l.table + (aliasOf(l).equals(l.table) ? "" : " " + aliasOf(l)));
	for (Lookup l : lookups) if (l.name != null && Lookup.CONTACT_TABLES.contains(l.table.toUpperCase()))
	    grid.addJoin(aliasOf(l) + ".TIPO," + aliasOf(l) + ".CODIGO", "TIPO,CODIGO", "CONTACTOS " + aliasOf(l) + "X");
	for (Lookup l : lookups) if (l.target != null && l.local == null) {
	    List<String> local = new ArrayList<>();
	    for (String k : l.keys) local.add(columnOf(l.target.getField(k.trim())));
	    if (!local.contains(null)) grid.addJoinIfUsed(String.join(",", local), String.join(",", l.keys), l.table + (aliasOf(l).equals(l.table) ? "" : " " + aliasOf(l)));
	}
	for (String[] j : reverseJoins) {
	    grid.addJoinIfUsed(j[0], j[1], j[2]);
	    grid.addJoinIfUsed(j[2] + "." + j[4].replace(",", "," + j[2] + "."), j[4], j[3]);
	}
	grid.setRowListener(row -> {
	    Object[] key = new Object[getKeyColumns().length];
	    for (int i = 0; i < key.length; i++) key[i] = row.getValue(getKeyColumns()[i]);
	    load(key);
	});
	grid.sortAllowed = sortAllowed;
	grid.grid.addMouseListener(new java.awt.event.MouseAdapter() {
	    @Override
	    public void mouseClicked(java.awt.event.MouseEvent e) {
		if (e.getClickCount() == 2 && !isNewRecord()) runTask(FormBase.this::linkToParent);
	    }
	});
	return grid;
    }

    /** A line picked in the grid is the form's record: the tool bar's commands act on this form. */
    @Override
    boolean owns(java.awt.Component c) {
	return super.owns(c) || grid != null && javax.swing.SwingUtilities.isDescendingFrom(c, grid);
    }

    /** Hook: lists the lines of the master's record again; a form narrows the grid's filter first. */
    protected void refreshFilter() {
	getTable().reload();
    }

    /** The tabs of the line's fields; with firstOnChange, each record read shows the first tab again. */
    public void configureTabs(TabbedPane tabs, boolean firstOnChange) {
	if (firstOnChange) onRecordChanged(() -> {
	    if (tabs.getTabCount() > 0) tabs.setSelectedIndex(0);
	});
    }

    /** Whether the user may sort the grid by a column's header; set before the grid is made. */
    public void setSortAllowed(boolean allowed) {
	sortAllowed = allowed;
    }

    /**
     * Hook: a double click on a line of the grid asks for the line's own record, in its own window: by
     * default the records of other windows that refreshLinks names.
     */
    public void linkToParent() throws Exception {
	links.targets.clear();
	refreshLinks();
	for (Map.Entry<String, DataRow> e : links.targets.entrySet()) getContext().openForm(e.getKey(), e.getValue());
    }

    /** The records of other windows that the current line points at. */
    public final class Links {
	private final Map<String, DataRow> targets = new LinkedHashMap<>();

	/** The line points at the record of the key in the window of the code. */
	public void link(String code, DataRow key) {
	    targets.put(code, key);
	}
    }

    private final Links links = new Links();

    public Links getLinks() {
	return links;
    }

    /** Hook: names, through getLinks(), the records of other windows that the current line points at. */
    public void refreshLinks() {
    }

    /** The grid of the lines; a form that made none gets one of seven rows when first asked. */
    public CobrosTable getTable() {
	if (grid == null) createTable(7);
	return grid;
    }

    /** How many leading key columns come from the master's key. */
    int linkCount() {
	return master == null ? 0 : masterColumns != null ? masterColumns.length
		: Math.min(master.getKeyColumns().length, getKeyColumns().length);
    }

    @Override
    boolean isLinked(String column) {
	for (int i = 0; i < linkCount(); i++) if (getKeyColumns()[i].equals(column)) return true;
	return false;
    }

    /**
     * A form with no master and no field for its key edits the one record of its table (a settings
     * row, such as PARGEST's): it opens on it, unless told otherwise.
     */
    @Override
    boolean opensFirst() {
	if (autoLoad != null) return autoLoad;
	String[] keys = getKeyColumns();
	return master == null && keys.length > 0 && !(getRow().getField(keys[0]) instanceof java.awt.Component);
    }

    /** Buscar lists the lines of the master's record (search keeps to its key): none while it shows none. */
    @Override
    public void search() {
	if (master == null || master.getOriginalKey() != null) super.search();
    }

    /** Buscar keeps to the lines that the grid lists: its filter, and the joins that it names. */
    @Override
    void narrowSearch(TableDefinition list) {
	if (grid != null) grid.narrow(list);
    }

    /** The master has read, cleared or saved its record: list its lines and start a new one. */
    void masterChanged() {
	Object[] key = master.getOriginalKey();
	int n = linkCount();
	if (key != null && masterColumns != null) {
	    key = new Object[n];
	    for (int i = 0; i < n; i++) key[i] = master.getOriginalRow().getValue(masterColumns[i].trim());
	}
	for (int i = 0; i < n; i++) getRow().set(getKeyColumns()[i], key == null ? null : key[i]);
	if (grid != null) {
	    if (key == null) grid.clear();
	    else {
		String[] names = new String[n];
		Object[] values = new Object[n];
		for (int i = 0; i < n; i++) {
		    names[i] = getKeyColumns()[i];
		    values[i] = key[i];
		}
		grid.setMasterKey(names, values);
		refreshFilter();
	    }
	}
	following = true;
	try {
	    clear();
	} finally {
	    following = false;
	}
    }

    private boolean following;

    /** The new line that the master's change starts leaves the focus in the master's form, where the tool bar acts. */
    @Override
    public void focusFirst() {
	if (!following) super.focusFirst();
    }

    /** A line is saved or deleted: the grid shows it. */
    @Override
    void changed() {
	super.changed();
	if (grid == null || master == null || master.getOriginalKey() == null) return;
	// The key of the record shown is taken before the reload, which may show another row.
	DataRow key = null;
	if (!isNewRecord()) {
	    List<String> names = new ArrayList<>(List.of(getKeyColumns()));
	    key = new DataRow(names.toArray(new String[0]));
	    for (String name : names) key.set(name, getRow().getValue(name));
	}
	grid.reload();
	if (key != null) grid.select(key);
    }

    @Override
    public void validate() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
	    SocketException {
	if (master != null && master.getOriginalKey() == null) throw new ValidationException(master.getTitle());
	super.validate();
    }

    /** When the user changes the first field, an empty dependent field takes its default value again. */
    public void addDependency(lib.util.ValueSource field, lib.util.ValueSource dependent) {
	onChange(field, () -> {
	    if (isEmpty(dependent.getObject())) restoreDefault(dependent);
	});
    }

    /** The value that the field shows when the record holds none in it. */
    public void setEmptyValue(Object field, Object value) {
	onRecordChanged(() -> {
	    if (isEmpty(valueOf(field))) setValueOf(field, value);
	});
    }

    /** The totals of a document, each a column of the record shown in a field and set by the lines. */
    public final class Totals {
	private final Map<String, lib.util.ValueSource> fields = new LinkedHashMap<>();

	/** The field shows the total that the column stores. */
	public void bindTotal(String column, lib.util.ValueSource field) {
	    getRow().bind(column, field);
	    fields.put(column, field);
	}

	/**
	 * Sets the total of the column, as the lines have summed it and stored it: the record read takes
	 * it too, so it is no change of the user's.
	 */
	public void set(String column, Object value) {
	    if (fields.containsKey(column)) fields.get(column).setObject(value);
	    else getRow().set(column, value);
	    getOriginalRow().set(column, value);
	}
    }

    private final Totals totals = new Totals();

    public Totals getTotals() {
	return totals;
    }
}
