package app.sales;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * The browse grid of a form: a list over a table of the database, with its columns, the joins that
 * bring columns of other tables, a filter and an order. Each row read is handed out as a DataRow
 * named after the columns. Subclasses follow the rows through the hooks onRowLoaded,
 * onSelectionChange and handleRowSelect.
 */
public class CobrosTable extends JPanel {

    /** A column of the list: a column of the query or a value computed from the row. */
    static final class Column {
	final String name, caption, sortKey;
	final int width, decimals;
	final boolean hidden;
	final Function<DataRow, Object> computed;

	Column(String name, String caption, int width, int decimals, String sortKey, boolean hidden,
		Function<DataRow, Object> computed) {
	    this.name = name;
	    this.caption = caption;
	    this.width = width;
	    this.decimals = decimals;
	    this.sortKey = sortKey;
	    this.hidden = hidden;
	    this.computed = computed;
	}
    }

    protected Connection connection;
    protected final String table;
    protected String keyColumns;
    /** Leading key columns fixed by the master record (or the filter). */
    protected int linkedKeys;
    protected final boolean multipleSelection;

    final List<Column> columns = new ArrayList<>();
    private final List<String> joins = new ArrayList<>(), joinConditions = new ArrayList<>();
    private final List<DataRow> rows = new ArrayList<>();
    private final List<Column> shown = new ArrayList<>();
    private String where;
    String sortKey;
    /** Whether a click on a column's header sorts the list by that column. */
    boolean sortAllowed = true;
    private String[] filterNames = new String[0];
    private Object[] filterValues = new Object[0];
    private DataRow startKey, endKey, keyPrefix;
    private final List<Object> keyValues = new ArrayList<>();
    private Consumer<DataRow> rowListener;
    private DataRow masterRow, editRow;
    private Runnable selectedAction, checkAction;
    private boolean loading;
    private int fixedColumns;
    /** The rows of a multiple selection whose marking the hooks have accepted. */
    private final java.util.Set<DataRow> marked = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    /** The marked row whose values the form is editing, or null while the list is browsed. */
    private DataRow editedRow;
    private boolean insertEnabled = true;

    final RowsModel model = new RowsModel();
    final JTable grid = new JTable(model);

    public CobrosTable(int visibleRows, Connection connection, String table, String keyColumns, int linkedKeys,
	    boolean multipleSelection) {
	super(new BorderLayout());
	this.connection = connection;
	this.table = table;
	this.keyColumns = keyColumns;
	this.linkedKeys = linkedKeys;
	this.multipleSelection = multipleSelection;
	grid.setSelectionMode(multipleSelection ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
		: ListSelectionModel.SINGLE_SELECTION);
	grid.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
	grid.setDefaultRenderer(Object.class, new ValueRenderer());
	grid.getSelectionModel().addListSelectionListener(e -> {
	    if (!e.getValueIsAdjusting() && !loading) selectionChanged(e.getFirstIndex(), e.getLastIndex());
	});
	grid.getTableHeader().addMouseListener(new java.awt.event.MouseAdapter() {
	    @Override
	    public void mouseClicked(java.awt.event.MouseEvent e) {
		int i = grid.columnAtPoint(e.getPoint());
		if (sortAllowed && i >= 0 && shown.get(grid.convertColumnIndexToModel(i)).sortKey != null) {
		    sortKey = shown.get(grid.convertColumnIndexToModel(i)).sortKey;
		    reload();
		}
	    }
	});
	add(new JScrollPane(grid), BorderLayout.CENTER);
	setVisibleRows(visibleRows);
    }

    // ---- column definition

    /** A column read with the rows but not shown. */
    public void addHiddenColumn(String name) {
	columns.add(new Column(name, null, 0, -1, null, true, null));
    }

    /** A column shown with its caption and width in characters, its width taken from the caption. */
    public void addColumn(String name, String caption) {
	addColumn(name, caption, Math.max(caption.length(), 4), null);
    }

    public void addColumn(String name, String caption, int width) {
	addColumn(name, caption, width, null);
    }

    /** A column that orders the list by the given columns when its header is clicked. */
    public void addColumn(String name, String caption, int width, String sortKey) {
	columns.add(new Column(name, caption, width, -1, sortKey, false, null));
    }

    /** A column of default width that orders the list by the given columns. */
    public void addColumn(String name, String caption, String sortKey) {
	addColumn(name, caption, Math.max(caption.length(), 10), sortKey);
    }

    /** A number shown with a fixed count of decimals. */
    public void addDecimalColumn(String name, String caption, int width, int decimals) {
	columns.add(new Column(name, caption, width, decimals, null, false, null));
    }

    /** A value computed from each row read. */
    public void addComputedColumn(String caption, int width, Function<DataRow, Object> value) {
	columns.add(new Column(null, caption, width, -1, null, false, value));
    }

    public void addComputedColumn(String caption, Function<DataRow, Object> value) {
	addComputedColumn(caption, Math.max(caption.length(), 4), value);
    }

    public void addComputedColumn(String caption, int width, int decimals, Function<DataRow, Object> value) {
	columns.add(new Column(null, caption, width, decimals, null, false, value));
    }

    /** An empty column of the width given, between two groups of columns. */
    public void addSeparator(int width) {
	addComputedColumn("", width, row -> null);
    }

    private final List<Object> parameters = new ArrayList<>();

    /** The value of the n-th ? (from 1) of the joined table functions; they are bound before the filter values. */
    public void setParameter(int index, Object value) {
	while (parameters.size() < index) parameters.add(null);
	parameters.set(index - 1, value);
    }

    /** Joins a table, or a table function of the row's columns ("SUMAS_CUENTA (CODIGO) S"), without conditions. */
    public void addJoin(String joinedTable) {
	joins.add(", " + joinedTable.trim());
    }

    /**
     * Joins another table: each of the local columns (of this table, or qualified by a table already
     * joined) equals the foreign column of the same place. The table may carry an alias ("CONTACTOS C").
     */
    public void addJoin(String localColumns, String foreignColumns, String joinedTable) {
	addJoin(localColumns, foreignColumns, joinedTable, true);
    }

    /** The same join, outer or inner: an inner join lists only the rows that have a joined row. */
    void addJoin(String localColumns, String foreignColumns, String joinedTable, boolean outer) {
	String[] local = localColumns.split(","), foreign = foreignColumns.split(",");
	String name = joinedTable.trim(), alias = name.contains(" ") ? name.substring(name.lastIndexOf(' ') + 1) : name;
	// An outer join in the engine's dialect: the joined table in the FROM, and "*=" conditions.
	joins.add(", " + name);
	for (int i = 0; i < local.length; i++)
	    joinConditions.add(qualify(local[i].trim()) + (outer ? " *= " : " = ") + alias + '.' + foreign[i].trim());
    }

    /** Outer joins made only once a column of the list names the joined table's alias: {local, foreign, table}. */
    private final List<String[]> joinsIfUsed = new ArrayList<>();

    /** The same outer join, made only when a column of the list names the joined table (by its alias). */
    void addJoinIfUsed(String localColumns, String foreignColumns, String joinedTable) {
	joinsIfUsed.add(new String[] { localColumns, foreignColumns, joinedTable });
    }

    // ---- rows

    /** The table listed. */
    public String getTableName() {
	return table;
    }

    /** The SQL condition of the rows listed, as given by the caller. */
    public void setFilter(String where) {
	this.where = where;
    }

    public String getFilter() {
	return where;
    }

    /** Lists the rows whose columns equal the values of the given row. */
    public void setFilter(DataRow values) {
	int n = values.size();
	filterNames = new String[n];
	filterValues = new Object[n];
	for (int i = 0; i < n; i++) {
	    filterNames[i] = values.getColumnName(i + 1);
	    filterValues[i] = values.getValue(i + 1);
	}
    }

    /** Lists the rows whose columns equal the values that the given row holds each time the list is read. */
    public void setMasterRow(DataRow values) {
	masterRow = values;
    }

    /** Whether the list is on screen (its tab is the one shown). */
    public boolean isActive() {
	return isShowing();
    }

    /** Keeps the list given to the rows that this grid lists: its joins, its filter values and its condition. */
    void narrow(CobrosTable list) {
	for (String j : joins) if (!list.joins.contains(j)) list.joins.add(j);
	for (String c : joinConditions) if (!list.joinConditions.contains(c)) list.joinConditions.add(c);
	if (list.parameters.isEmpty()) list.parameters.addAll(parameters);
	List<String> names = new ArrayList<>(Arrays.asList(list.filterNames));
	List<Object> values = new ArrayList<>(Arrays.asList(list.filterValues));
	names.addAll(Arrays.asList(filterNames));
	values.addAll(Arrays.asList(filterValues));
	list.filterNames = names.toArray(new String[0]);
	list.filterValues = values.toArray();
	if (where != null && !where.isBlank()) list.where = list.where == null || list.where.isBlank() ? where : "(" + list.where + ") AND (" + where + ")";
    }

    /** Lists the rows of one master record: the leading key columns equal its key values. */
    void setMasterKey(String[] names, Object[] values) {
	filterNames = names;
	filterValues = values;
    }

    /** The rows listed start at this key, in the order of its columns (null: from the first row). */
    public void setStartKey(DataRow key) {
	startKey = key;
    }

    /** The rows listed end at this key, in the order of its columns (null: up to the last row). */
    public void setEndKey(DataRow key) {
	endKey = key;
    }

    /** Lists only the rows whose leading key columns equal the values of the row, up to its first empty one. */
    public void setKeyPrefix(DataRow key) {
	keyPrefix = key;
    }

    /**
     * Lists the rows from the key on, up to its first empty value; with sameFirst, only those whose
     * first key column holds the key's first value (the contacts of one kind).
     */
    public void loadFrom(DataRow key, boolean sameFirst) {
	DataRow start = new DataRow();
	for (int i = 1; i <= key.size() && key.getValue(i) != null; i++) start.set(key.getColumnName(i), key.getValue(i));
	setStartKey(start.size() > 0 ? start : null);
	DataRow first = new DataRow();
	if (sameFirst && start.size() > 0) first.set(start.getColumnName(1), start.getValue(1));
	setKeyPrefix(first.size() > 0 ? first : null);
	clearSelection();
	reload();
    }

    /** Lists the rows again without a key prefix. */
    public void resetKey() {
	keyPrefix = null;
    }

    /** (c1 > v1) OR (c1 = v1 AND c2 > v2) ... OR (c1 = v1 ... AND cn >= vn), the values added as parameters. */
    private String keyRange(DataRow key, String sign) {
	StringBuilder range = new StringBuilder("(");
	int n = key.size();
	for (int i = 1; i <= n; i++) {
	    range.append(i > 1 ? " OR (" : "(");
	    for (int j = 1; j < i; j++) {
		range.append(qualify(key.getColumnName(j))).append(" = ? AND ");
		keyValues.add(key.getValue(j));
	    }
	    range.append(qualify(key.getColumnName(i))).append(' ').append(sign).append(i == n ? "= ?)" : " ?)");
	    keyValues.add(key.getValue(i));
	}
	return range.append(')').toString();
    }

    /** The space, in pixels, between the cells of the grid. */
    public void setSpacing(int pixels) {
	grid.setIntercellSpacing(new Dimension(pixels, pixels));
    }

    public void setVisibleRows(int count) {
	grid.setPreferredScrollableViewportSize(new Dimension(grid.getPreferredScrollableViewportSize().width,
		count * grid.getRowHeight()));
    }

    /** Whether a column that a computed column reads, and that the list does not declare, is read too (a form's lookup's); null: none. */
    java.util.function.Predicate<String> readable;

    /** Ends the column definition: the grid gets its columns. Reload does it once by itself. */
    public void build() {
	if (!shown.isEmpty()) return;
	if (readable != null) {
	    // Each computed column is computed once from an empty row that notes the columns it asks for.
	    List<String> asked = new ArrayList<>();
	    DataRow probe = new DataRow() {
		@Override
		public lib.util.ValueSource getField(String name) {
		    asked.add(name);
		    return super.getField(name);
		}
	    };
	    for (Column c : columns) if (c.computed != null) try {
		c.computed.apply(probe);
	    } catch (Exception e) {
		// A value computed from nulls may fail: the columns asked until then are noted.
	    }
	    List<String> read = readColumns();
	    for (String name : asked) if (name != null && !read.contains(name) && readable.test(name)) {
		addHiddenColumn(name);
		read.add(name);
	    }
	}
	for (Column c : columns) if (!c.hidden) shown.add(c);
	model.fireTableStructureChanged();
	int charWidth = grid.getFontMetrics(grid.getFont()).charWidth('0');
	int total = 0;
	for (int i = 0; i < shown.size(); i++) {
	    TableColumn tc = grid.getColumnModel().getColumn(i);
	    tc.setPreferredWidth((shown.get(i).width + 1) * charWidth);
	    total += tc.getPreferredWidth();
	}
	grid.setPreferredScrollableViewportSize(new Dimension(total, grid.getPreferredScrollableViewportSize().height));
	if (fixedColumns > 0 && fixedColumns < shown.size() && getComponent(0) instanceof JScrollPane scroll) {
	    JTable fixed = new JTable(model, new javax.swing.table.DefaultTableColumnModel(), grid.getSelectionModel());
	    fixed.setDefaultRenderer(Object.class, grid.getDefaultRenderer(Object.class));
	    for (int i = 0; i < fixedColumns; i++) {
		TableColumn tc = grid.getColumnModel().getColumn(0);
		grid.getColumnModel().removeColumn(tc);
		fixed.addColumn(tc);
	    }
	    fixed.setPreferredScrollableViewportSize(fixed.getPreferredSize());
	    scroll.setRowHeaderView(fixed);
	    scroll.setCorner(JScrollPane.UPPER_LEFT_CORNER, fixed.getTableHeader());
	}
    }

    /** The leading columns that stay in view when the grid scrolls sideways; set before the grid is built. */
    public void setFixedColumns(int count) {
	fixedColumns = count;
    }

    /** The query of the list, with a ? for each filter value. */
    String buildQuery() {
	StringBuilder sql = new StringBuilder("SELECT ");
	List<String> names = queryColumns();
	// A join is used by a column, or by the condition of another join made (the contact of a supplier).
	for (boolean added = true; added;) {
	    added = false;
	    for (java.util.Iterator<String[]> it = joinsIfUsed.iterator(); it.hasNext();) {
		String[] j = it.next();
		String alias = j[2].trim().substring(j[2].trim().lastIndexOf(' ') + 1) + ".";
		// A table that the list joins itself already (EffectsForm's COBROS) is not joined twice.
		if (joins.contains(", " + j[2].trim())) it.remove();
		else if (names.stream().anyMatch(n -> n.startsWith(alias)) || joinConditions.stream().anyMatch(c -> c.startsWith(alias))) {
		    addJoin(j[0], j[1], j[2]);
		    it.remove();
		    added = true;
		}
	    }
	}
	for (int i = 0; i < names.size(); i++) sql.append(i > 0 ? ", " : "").append(qualify(names.get(i)));
	sql.append(" FROM ").append(table);
	for (String j : joins) sql.append(j);
	String and = " WHERE ";
	for (String condition : joinConditions) {
	    sql.append(and).append(condition);
	    and = " AND ";
	}
	for (String name : filterNames) {
	    sql.append(and).append(qualify(name)).append(" = ?");
	    and = " AND ";
	}
	if (where != null && !where.isBlank()) sql.append(and).append('(').append(where).append(')');
	keyValues.clear();
	if (keyPrefix != null) for (int i = 1; i <= keyPrefix.size() && keyPrefix.getValue(i) != null; i++) {
	    sql.append(and).append(qualify(keyPrefix.getColumnName(i))).append(" = ?");
	    keyValues.add(keyPrefix.getValue(i));
	    and = " AND ";
	}
	for (DataRow key : new DataRow[] { startKey, endKey }) if (key != null) {
	    sql.append(and).append(keyRange(key, key == startKey ? ">" : "<"));
	    and = " AND ";
	}
	String order = sortKey != null ? sortKey : keyColumns;
	if (order != null && !order.isBlank()) {
	    sql.append(" ORDER BY ");
	    String[] parts = order.split(",");
	    for (int i = 0; i < parts.length; i++) sql.append(i > 0 ? ", " : "").append(qualify(parts[i].trim()));
	}
	return sql.toString();
    }

    /** The columns read: the key, then every column defined. */
    private List<String> readColumns() {
	List<String> names = new ArrayList<>();
	if (keyColumns != null)
	    for (String k : keyColumns.split(",")) if (!k.isBlank() && !names.contains(k.trim())) names.add(k.trim());
	for (Column c : columns) if (c.name != null && !names.contains(c.name)) names.add(c.name);
	return names;
    }

    /** The columns that the query reads: a column named with a leading # holds a value of the row's own, not read. */
    private List<String> queryColumns() {
	List<String> names = readColumns();
	names.removeIf(name -> name.startsWith("#"));
	return names;
    }

    /** A column of the table listed, named by the table's own name ("SYS.USERS" is USERS in the query). */
    private String qualify(String name) {
	return name.contains(".") || name.contains("(") || name.contains(" ") || name.startsWith("'") ? name : table.substring(table.lastIndexOf('.') + 1) + "." + name;
    }

    /** Reads the rows again, keeping the current row when it is still there. */
    public void reload() {
	build();
	if (masterRow != null) setFilter(masterRow);
	if (editRow != null) setFilter(keyOf(editRow, linkedKeys));
	DataRow current = getCurrentRow();
	loading = true;
	try {
	    rows.clear();
	    marked.clear();
	    editedRow = null;
	    rows.addAll(query());
	    model.fireTableDataChanged();
	} finally {
	    loading = false;
	}
	if (current != null) select(current);
    }

    /** The rows that the query of the list reads now. */
    private List<DataRow> query() {
	List<DataRow> found = new ArrayList<>();
	List<String> names = readColumns();
	if (connection != null) {
	    try (PreparedStatement ps = connection.prepareStatement(buildQuery())) {
		int n = parameters.size();
		for (int i = 0; i < n; i++) ps.setObject(i + 1, parameters.get(i));
		for (int i = 0; i < filterValues.length; i++) ps.setObject(n + i + 1, filterValues[i]);
		for (int i = 0; i < keyValues.size(); i++) ps.setObject(n + filterValues.length + i + 1, keyValues.get(i));
		try (ResultSet rs = ps.executeQuery()) {
		    while (rs.next()) {
			DataRow row = new DataRow(names.toArray(new String[0]));
			List<String> read = queryColumns();
			for (int i = 0; i < read.size(); i++) row.set(read.get(i), rs.getObject(i + 1));
			if (onRowLoaded(row)) found.add(row);
		    }
		}
	    } catch (SQLException e) {
		throw new IllegalStateException(e.getMessage(), e);
	    }
	}
	return found;
    }

    /** The first n key columns of the row, with its values. */
    private DataRow keyOf(DataRow row, int n) {
	String[] keys = keyColumns.split(",");
	DataRow key = new DataRow();
	for (int i = 0; i < n && i < keys.length; i++) {
	    key.addColumn(keys[i].trim());
	    key.set(keys[i].trim(), row.getValue(keys[i].trim()));
	}
	return key;
    }

    // ---- rows edited through a row of the form

    /** The row of the form: its linked key columns choose the rows listed. */
    public void setRow(DataRow row) {
	editRow = row;
    }

    /** A row with the columns that the list reads, each holding null. */
    public DataRow createRow() {
	return new DataRow(readColumns());
    }

    /** The record stored under the key of the given row, or null. */
    private DataRow readRow(DataRow key) {
	String[] names = filterNames;
	Object[] values = filterValues;
	setFilter(keyOf(key, keyColumns.split(",").length));
	try {
	    List<DataRow> found = query();
	    return found.isEmpty() ? null : found.get(0);
	} finally {
	    filterNames = names;
	    filterValues = values;
	}
    }

    /** Reads the record just stored under the row's key and adds it to the list; false when it is not there. */
    public boolean addRow(DataRow key) {
	if (!insertEnabled) return false;
	DataRow row = readRow(key);
	if (row == null) return false;
	rows.add(row);
	model.fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
	grid.scrollRectToVisible(grid.getCellRect(rows.size() - 1, 0, true));
	return true;
    }

    /** Reads again the record of the current row into its place; false when there is none. */
    public boolean updateRow(DataRow key) {
	DataRow row = readRow(key);
	int i = multipleSelection ? grid.getSelectionModel().getLeadSelectionIndex() : grid.getSelectedRow();
	if (row == null || i < 0 || i >= rows.size()) return false;
	rows.set(i, row);
	model.fireTableRowsUpdated(i, i);
	return true;
    }

    /** Reads the rows again and moves the cursor to the row of the given key. */
    public void reload(DataRow key) {
	reload();
	select(key);
    }

    /** As reload(key), with sameFirst listing only the rows whose first key column holds the key's first value. */
    public void reload(DataRow key, boolean sameFirst) {
	DataRow first = new DataRow();
	if (sameFirst) first.set(key.getColumnName(1), key.getValue(1));
	setKeyPrefix(sameFirst ? first : null);
	reload(key);
    }

    /** Reads the rows again. */
    public void reloadAll() {
	reload();
    }

    public void selectLastRow() {
	if (!rows.isEmpty()) grid.setRowSelectionInterval(rows.size() - 1, rows.size() - 1);
    }

    public void requestTableFocus() {
	grid.requestFocusInWindow();
    }

    /** What runs when a row becomes the current one. */
    public void onRowSelected(Runnable action) {
	selectedAction = action;
    }

    /** What runs when rows of a multiple selection are marked or unmarked. */
    public void setCheckListener(Runnable action) {
	checkAction = action;
    }

    /** What runs on a double click or Enter on a row. */
    public void onRowActivated(Runnable action) {
	grid.addMouseListener(new java.awt.event.MouseAdapter() {
	    @Override
	    public void mouseClicked(java.awt.event.MouseEvent e) {
		if (e.getClickCount() == 2 && getCurrentRow() != null) action.run();
	    }
	});
	grid.getInputMap().put(javax.swing.KeyStroke.getKeyStroke("ENTER"), "activate");
	grid.getActionMap().put("activate", new javax.swing.AbstractAction() {
	    @Override
	    public void actionPerformed(java.awt.event.ActionEvent e) {
		if (getCurrentRow() != null) action.run();
	    }
	});
    }

    /** Every row read. */
    public ArrayList<DataRow> getRows() {
	return new ArrayList<>(rows);
    }

    public void clear() {
	loading = true;
	rows.clear();
	marked.clear();
	editedRow = null;
	model.fireTableDataChanged();
	loading = false;
    }

    /** Ends the editing of a cell of the grid, keeping the value typed. */
    public void stopEditing() {
	if (grid.isEditing()) grid.getCellEditor().stopCellEditing();
    }

    /** Shows again the values of the rows read, after they have been changed in place. */
    public void updateRows() {
	if (!rows.isEmpty()) model.fireTableRowsUpdated(0, rows.size() - 1);
    }

    public boolean hasRows() {
	return !rows.isEmpty();
    }

    /** Enabled while it holds rows: the till's list of lines (PosScreen.isInputEnabled) tells so of a sale under way. */
    @Override
    public boolean isEnabled() {
	return super.isEnabled() && hasRows();
    }

    public int getRowCount() {
	return rows.size();
    }

    public DataRow getRow(int index) {
	return rows.get(index);
    }

    /** The row under the cursor, or null. In a multiple selection the cursor is on the row last moved to. */
    public DataRow getCurrentRow() {
	int i = multipleSelection ? grid.getSelectionModel().getLeadSelectionIndex() : grid.getSelectedRow();
	return i < 0 || i >= rows.size() ? null : rows.get(i);
    }

    public ArrayList<DataRow> getSelectedRows() {
	ArrayList<DataRow> list = new ArrayList<>();
	for (int i : grid.getSelectedRows()) if (i < rows.size()) list.add(rows.get(i));
	return list;
    }

    public boolean hasSelection() {
	return grid.getSelectedRowCount() > 0;
    }

    public void selectAll() {
	grid.selectAll();
    }

    public void clearSelection() {
	grid.clearSelection();
    }

    /** Moves the cursor to the row with the key values of the given row. */
    public boolean select(DataRow key) {
	String[] keys = keyColumns == null ? new String[0] : keyColumns.split(",");
	for (int i = 0; i < rows.size(); i++) {
	    boolean same = keys.length > 0;
	    for (String k : keys) same &= java.util.Objects.equals(rows.get(i).getValue(k.trim()), key.getValue(k.trim()));
	    if (same) {
		grid.setRowSelectionInterval(i, i);
		grid.scrollRectToVisible(grid.getCellRect(i, 0, true));
		return true;
	    }
	}
	return false;
    }

    /** The form that shows the current row. */
    void setRowListener(Consumer<DataRow> listener) {
	rowListener = listener;
    }

    private void selectionChanged(int first, int last) {
	if (multipleSelection)
	    for (int i = Math.max(first, 0); i <= last && i < rows.size(); i++) {
		DataRow r = rows.get(i);
		boolean selected = grid.isRowSelected(i);
		if (selected == marked.contains(r)) continue;
		if (onSelectionChange(r, selected, false)) {
		    if (selected) marked.add(r); else marked.remove(r);
		    if (selected) editedRow = r; else if (r == editedRow) editedRow = null;
		} else
		    setMarked(i, !selected);
	    }
	DataRow row = getCurrentRow();
	if (row != null && handleRowSelect(row) && rowListener != null) rowListener.accept(row);
	if (row != null && selectedAction != null) selectedAction.run();
	if (multipleSelection && checkAction != null) checkAction.run();
    }

    // ---- marked rows, edited one at a time: the form changes the values of the edited row in place

    /** Whether rows may be added to the list (addRow). */
    public void setInsertEnabled(boolean enabled) {
	insertEnabled = enabled;
    }

    /** Lists the rows whose columns equal the values that the key holds now, in the order of the given columns. */
    public void loadRows(String sortKey, DataRow key) {
	this.sortKey = sortKey;
	setFilter(key);
	clearSelection();
	reload();
    }

    public boolean isCurrentRow(DataRow row) {
	return row != null && row == getCurrentRow();
    }

    /** Whether no marked row is being edited. */
    public boolean isBrowsing() {
	return editedRow == null;
    }

    public boolean hasEditedRow() {
	return editedRow != null;
    }

    /** Marks or unmarks the row without asking the hooks; the cursor stays where it is. */
    private void setMarked(int i, boolean on) {
	javax.swing.DefaultListSelectionModel selection = (javax.swing.DefaultListSelectionModel) grid.getSelectionModel();
	int lead = selection.getLeadSelectionIndex();
	loading = true;
	if (on) selection.addSelectionInterval(i, i);
	else selection.removeSelectionInterval(i, i);
	if (lead >= 0) selection.moveLeadSelectionIndex(lead);
	loading = false;
	if (on) marked.add(rows.get(i));
	else marked.remove(rows.get(i));
    }

    /**
     * Starts editing the current row, marking it, or leaves its editing, unmarking it, as onSelectionChange
     * accepts; leaving asks it with loading true, as the row's values are not kept.
     */
    public void setEditing(boolean on) {
	DataRow row = getCurrentRow();
	if (row == null || !onSelectionChange(row, on, !on)) return;
	setMarked(rows.indexOf(row), on);
	editedRow = on ? row : null;
	if (!on) grid.requestFocusInWindow();
    }

    /** The values of the edited row have been changed in place: they are shown, and the row stays marked. */
    public void commitRow() {
	int i = rows.indexOf(editedRow);
	if (i >= 0) model.fireTableRowsUpdated(i, i);
	editedRow = null;
    }

    /** Moves the cursor to the next row and starts editing it; on the last row the list is browsed again. */
    public void nextRow() {
	int i = rows.indexOf(getCurrentRow()) + 1;
	if (i <= 0 || i >= rows.size()) {
	    focusGrid();
	    return;
	}
	((javax.swing.DefaultListSelectionModel) grid.getSelectionModel()).moveLeadSelectionIndex(i);
	grid.scrollRectToVisible(grid.getCellRect(i, 0, true));
	setEditing(true);
    }

    /** Ends the editing of the row, which stays marked, and gives the focus to the list. */
    public void focusGrid() {
	editedRow = null;
	grid.requestFocusInWindow();
    }

    /** Marks every row that prepareRow accepts, without editing any. */
    public void selectAllRows() {
	for (int i = 0; i < rows.size(); i++)
	    if (!marked.contains(rows.get(i)) && prepareRow(rows.get(i))) setMarked(i, true);
	editedRow = null;
    }

    // ---- hooks

    /** A row is about to be marked without being edited (selectAllRows); false leaves it unmarked. */
    public boolean prepareRow(DataRow row) {
	return true;
    }

    /** A row has been read; false leaves it out of the list. */
    public boolean onRowLoaded(DataRow row) {
	return true;
    }

    /** A row of a multiple selection has been marked or unmarked; false refuses it. */
    public boolean onSelectionChange(DataRow row, boolean selected, boolean loading) {
	return true;
    }

    /** A row has become the current one; false keeps the form from showing it. */
    public boolean handleRowSelect(DataRow row) {
	return true;
    }

    // ---- the grid

    Object valueAt(int row, Column c) {
	DataRow r = rows.get(row);
	return c.computed != null ? c.computed.apply(r) : r.getValue(c.name);
    }

    final class RowsModel extends AbstractTableModel {
	@Override
	public int getRowCount() {
	    return rows.size();
	}

	@Override
	public int getColumnCount() {
	    return shown.size();
	}

	@Override
	public String getColumnName(int column) {
	    return shown.get(column).caption;
	}

	@Override
	public Object getValueAt(int row, int column) {
	    Column c = shown.get(column);
	    Object value = valueAt(row, c);
	    if (c.decimals >= 0 && value instanceof Number n)
		value = new BigDecimal(n.toString()).setScale(c.decimals, java.math.RoundingMode.HALF_UP);
	    return value;
	}
    }

    /** Numbers to the right, the rest to the left, nothing for null. */
    static final class ValueRenderer extends DefaultTableCellRenderer {
	@Override
	protected void setValue(Object value) {
	    setHorizontalAlignment(value instanceof Number ? SwingConstants.RIGHT : SwingConstants.LEFT);
	    super.setValue(value instanceof Boolean b ? (b ? "Sí" : "") : value);
	}
    }
}
