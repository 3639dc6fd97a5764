package app.sales;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * A searchable list over a table: the columns, joins and filter of a CobrosTable, shown in a modal
 * window where the user picks a row. The windows of the program hand one out for the menu
 * (createWindow), and the forms use one to search their records.
 */
public class TableDefinition extends CobrosTable {

    protected final AppContext2 context;
    private String title, linkTable;
    private DataRow selectedRow;
    private boolean accepted, reloadOnSuccess;
    /** What a double click on a row does while the list is shown: accept it. */
    private Runnable doubleClick;

    /** A list of the key columns given; the other columns are added by the caller. */
    public TableDefinition(AppContext2 context, String title, String table, String keyColumns) {
	this(context, title, table, keyColumns, 0, false);
    }

    public TableDefinition(AppContext2 context, String title, String table, String keyColumns, int linkedKeys) {
	this(context, title, table, keyColumns, linkedKeys, false);
    }

    public TableDefinition(AppContext2 context, String title, String table, String keyColumns, int linkedKeys,
	    boolean multipleSelection) {
	super(15, context == null ? null : context.getConnection(), table, keyColumns, linkedKeys, multipleSelection);
	this.context = context;
	this.title = title;
	grid.addMouseListener(new MouseAdapter() {
	    @Override
	    public void mouseClicked(MouseEvent e) {
		if (e.getClickCount() == 2 && doubleClick != null) doubleClick.run();
	    }
	});
    }

    /** The same list; with multiple set, several rows may be picked at once (a transfer line takes several series). */
    public TableDefinition(AppContext2 context, String title, String table, String keyColumns, int linkedKeys,
	    boolean multipleSelection, boolean multiple) {
	this(context, title, table, keyColumns, linkedKeys, multipleSelection || multiple);
    }

    /** The conditions, by name, that a row read must meet (its function gives TRUE) to be listed. */
    private final java.util.Map<String, java.util.function.Function<DataRow, Object>> conditions = new java.util.LinkedHashMap<>();

    public void addCondition(String name, java.util.function.Function<DataRow, Object> condition) {
	conditions.put(name, condition);
    }

    @Override
    public boolean onRowLoaded(DataRow row) {
	for (java.util.function.Function<DataRow, Object> c : conditions.values())
	    if (!Boolean.TRUE.equals(c.apply(row))) return false;
	return super.onRowLoaded(row);
    }

    /**
     * A code table: CODIGO and NOMBRE, both columns ordering the list. A negative code length is an
     * alphanumeric code of that length.
     */
    public TableDefinition(AppContext2 context, String title, String table, int codeLength, int nameLength) {
	this(context, title, table, "CODIGO", 0, false);
	addColumn("CODIGO", "Código", Math.max(Math.abs(codeLength), 6), "CODIGO");
	addColumn("NOMBRE", "Nombre", nameLength, "NOMBRE");
    }

    /**
     * The rows name by their key columns a record of another table, whose columns of the same
     * places hold the same values; when required, only the rows that have that record are listed.
     */
    public void addKeyLink(String localColumns, String foreignColumns, String table, boolean required) {
	linkTable = table;
	addJoin(localColumns, foreignColumns, table, !required);
    }

    /** Hook: the table whose record the row stands for: the table of the key link, else the list's own. */
    public String getTargetName(DataRow row) {
	return linkTable != null ? linkTable : table;
    }

    public String getTitle() {
	return title;
    }

    public void setTitle(String title) {
	this.title = title;
    }

    public String getSource() {
	return table;
    }

    public String[] getKeyNames() {
	return keyColumns.split(",");
    }

    public String[] getColumnNames() {
	List<String> names = new ArrayList<>();
	for (Column c : columns) if (c.name != null) names.add(c.name);
	return names.toArray(new String[0]);
    }

    /** The caption of the named columns, or the names themselves where no caption is given. */
    public String getLabel(String names) {
	StringBuilder label = new StringBuilder();
	for (String name : names.split(",")) {
	    String caption = name.trim();
	    for (Column c : columns) if (caption.equals(c.name) && c.caption != null) caption = c.caption;
	    label.append(label.length() > 0 ? ", " : "").append(caption);
	}
	return label.toString();
    }

    public String getOrder() {
	return keyColumns;
    }

    public boolean isReloadOnSuccess() {
	return reloadOnSuccess;
    }

    public boolean isAccepted() {
	return accepted;
    }

    public boolean isFound() {
	return accepted && selectedRow != null;
    }

    /** A list of another table whose chosen row limits this list to the rows that refer to it. */
    private final class Link {
	final String[] local, foreign;
	final TableDefinition definition;

	Link(String local, String foreign, TableDefinition definition) {
	    this.local = local.split(",");
	    this.foreign = foreign.split(",");
	    this.definition = definition;
	}

	/** The linked list is shown; the row chosen there filters this one by the linked columns. */
	void filter() {
	    definition.showSelector();
	    if (!definition.isFound()) return;
	    DataRow values = new DataRow(local);
	    for (int i = 0; i < local.length; i++) values.set(local[i], definition.getSelectedRow().getValue(foreign[i]));
	    setFilter(values);
	    reload();
	}
    }

    private final List<Link> links = new ArrayList<>();

    /**
     * Links columns of the list (the local ones) to the columns of the rows of another list
     * (foreign, in the same order): the list can be limited to the rows of a row chosen there.
     * The program's lists pass no values.
     */
    public void addLink(String local, String foreign, TableDefinition definition, Object... values) {
	if (definition != null) links.add(new Link(local, foreign, definition));
    }

    /** The row chosen in the last search, or null. */
    public DataRow getSelectedRow() {
	return selectedRow;
    }

    /** Shows the list and lets the user choose a row. */
    public void showSelector() {
	search(null, null, reloadOnSuccess);
    }

    /**
     * Shows the list on the first row whose column reaches the value that the given row holds, and
     * on acceptance copies the chosen row into that row. The linked key columns (the leading ones)
     * before that column list only the rows of the values that the row holds for them (the tickets
     * of one day, till and type).
     */
    public void search(String column, DataRow row, boolean reloadOnSuccess) {
	String[] keys = getKeyNames();
	DataRow linked = new DataRow();
	for (int i = 0; row != null && i < linkedKeys && i < keys.length && !keys[i].equals(column); i++)
	    if (row.indexOf(keys[i]) > 0 && row.getValue(keys[i]) != null) linked.set(keys[i], row.getValue(keys[i]));
	if (linked.size() > 0) setFilter(linked);
	show(column, row, reloadOnSuccess);
    }

    /** Shows the list as it is filtered, on the row of the column's value. */
    private void show(String column, DataRow row, boolean reloadOnSuccess) {
	this.reloadOnSuccess = reloadOnSuccess;
	accepted = false;
	selectedRow = null;
	reload();
	if (column != null && row != null) position(column, row.getValue(column));
	else if (hasRows() && getCurrentRow() == null) grid.setRowSelectionInterval(0, 0);
	Component owner = context instanceof Component c ? c : null;
	JDialog dialog = new JDialog(owner instanceof Frame f ? f : null, title, true);
	JButton accept = new JButton("Aceptar"), cancel = new JButton("Cancelar");
	accept.addActionListener(e -> {
	    accepted = true;
	    selectedRow = getCurrentRow();
	    dialog.dispose();
	});
	cancel.addActionListener(e -> dialog.dispose());
	doubleClick = accept::doClick;
	JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	for (Link link : links) {
	    JButton filter = new JButton(link.definition.getTitle() + "...");
	    filter.addActionListener(e -> link.filter());
	    buttons.add(filter);
	}
	buttons.add(accept);
	buttons.add(cancel);
	dialog.getRootPane().setDefaultButton(accept);
	dialog.getRootPane().registerKeyboardAction(e -> dialog.dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
		JComponent.WHEN_IN_FOCUSED_WINDOW);
	dialog.getContentPane().add(this, BorderLayout.CENTER);
	dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
	dialog.pack();
	dialog.setLocationRelativeTo(owner);
	dialog.setVisible(true);
	dialog.getContentPane().remove(this);
	doubleClick = null;
	if (isFound() && row != null)
	    for (int i = 1; i <= row.size(); i++) {
		String name = row.getColumnName(i);
		if (selectedRow.indexOf(name) > 0) row.set(name, selectedRow.getValue(name));
	    }
    }

    /**
     * Shows the rows whose columns equal the values that the filter row holds (its columns without a
     * value do not filter), on the row of the column's value when it has one: that column places the
     * cursor and does not filter.
     */
    public void showFiltered(String column, DataRow filter, boolean reloadOnSuccess) {
	List<String> names = new ArrayList<>();
	for (int i = 1; i <= filter.size(); i++)
	    if (filter.getValue(i) != null && !filter.getColumnName(i).equals(column)) names.add(filter.getColumnName(i));
	DataRow values = new DataRow(names);
	for (String name : names) values.set(name, filter.getValue(name));
	setFilter(values);
	show(filter.getValue(column) == null ? null : column, filter, reloadOnSuccess);
    }

    /** Puts the cursor on the first row whose column is not below the value, else on the last. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void position(String column, Object value) {
	int n = getRowCount();
	if (n == 0) return;
	int at = n - 1;
	for (int i = 0; i < n && value instanceof Comparable; i++) {
	    Object v = getRow(i).getValue(column);
	    if (v != null && v.getClass() == value.getClass() && ((Comparable) v).compareTo(value) >= 0) {
		at = i;
		break;
	    }
	}
	grid.setRowSelectionInterval(at, at);
	grid.scrollRectToVisible(grid.getCellRect(at, 0, true));
    }
}
