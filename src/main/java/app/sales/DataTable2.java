package app.sales;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lib.util.ValueSource;

/**
 * An editing grid of a few lines shown at a time. Each line on screen is a DataRow of fields, one a
 * column, that the row initializer sets up; the values of every line are kept in items, and the
 * buttons page through them. Cells (GridCell) are addressed as GridCell names them: the column
 * (its "row", 0 the first) and the line on screen.
 */
public class DataTable2 extends JPanel {

    final AppContext2 context;
    /** The columns: name, caption and the field that each line gets. */
    final ArrayList<Object[]> rows = new ArrayList<>();
    /** The values of every line, in the order of the columns. */
    final ArrayList<DataRow> items = new ArrayList<>();
    /** The fields of the lines on screen. */
    final ArrayList<DataRow> groups = new ArrayList<>();
    ArrayList<LookupBinding> bindings;
    boolean resolving;
    int columnCount = 5, columnOffset, selectedRow, selectedColumn;
    final JButton homeButton = new JButton("|<"), pageUpButton = new JButton("<<"), pageDownButton = new JButton(">>"),
	    endButton = new JButton(">|");
    private GridCell[][] cells;
    private Consumer<DataRow> rowInitializer;
    private lib.util.Callback changeListener;
    private boolean notifying;
    private boolean editing;
    /** The lines (indexes of items) typed since their checks ran, those their checks refused, and whether checks run. */
    private final java.util.BitSet typed = new java.util.BitSet(), refused = new java.util.BitSet();
    private boolean checking;
    private JPanel grid;

    public DataTable2(AppContext2 context) {
	super(new BorderLayout());
	this.context = context;
	homeButton.addActionListener(e -> showFrom(0));
	pageUpButton.addActionListener(e -> showFrom(columnOffset - columnCount));
	pageDownButton.addActionListener(e -> showFrom(columnOffset + columnCount));
	endButton.addActionListener(e -> showFrom(items.size() - columnCount + 1));
	JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	for (JButton b : new JButton[] { homeButton, pageUpButton, pageDownButton, endButton }) buttons.add(b);
	add(buttons, BorderLayout.SOUTH);
    }

    java.sql.Connection getConnection() {
	return context.getConnection();
    }

    // ---- definition

    /** The number of lines shown at a time. */
    public void setMaxLines(int lines) {
	columnCount = lines;
    }

    public void addColumn(String name, String caption, int width) {
	rows.add(new Object[] { name, caption, (java.util.function.Supplier<ValueSource>) () -> new TextField(width) });
    }

    /** A column of Integers, such as the codes of a coded table. */
    public void addNumberColumn(String name, String caption, int width) {
	rows.add(new Object[] { name, caption, (java.util.function.Supplier<ValueSource>) () -> new LookupField(width) });
    }

    public void addDateColumn(String name, String caption) {
	rows.add(new Object[] { name, caption, (java.util.function.Supplier<ValueSource>) DateField::new });
    }

    public void addTextColumn(String name, String caption, int width) {
	rows.add(new Object[] { name, caption, (java.util.function.Supplier<ValueSource>) () -> new TextField(width, true) });
    }

    public void addDecimalColumn(String name, String caption, int width) {
	addDecimalColumn(name, caption, width, 2);
    }

    public void addDecimalColumn(String name, String caption, int width, int decimals) {
	rows.add(new Object[] { name, caption, (java.util.function.Supplier<ValueSource>) () -> new DecimalField(width, decimals, false) });
    }

    /** The task run when the values of the lines change. */
    public void setChangeListener(lib.util.Callback listener) {
	changeListener = listener;
    }

    /** Sets up the fields of each line as it is built (validators, lookups). */
    public void setRowInitializer(Consumer<DataRow> initializer) {
	rowInitializer = initializer;
    }

    /**
     * The key columns (comma separated) of the lookup row must name a row of the table; its other
     * fields are disabled and cleared when they do not. The caption names it when it is missing.
     */
    public void addLookup(String keys, DataRow row, String table, String caption, boolean enabled) {
	if (bindings == null) bindings = new ArrayList<>();
	bindings.add(new LookupBinding(this, keys.split(","), row, table, enabled ? caption : null));
    }

    public void addLookup(String keys, DataRow row, String table, boolean enabled) {
	addLookup(keys, row, table, table, enabled);
    }

    /** Builds the lines on screen, once the columns are given. */
    public void finishColumns() {
	if (grid != null) remove(grid);
	groups.clear();
	bindings = null;
	grid = new JPanel(new GridLayout(columnCount + 1, rows.size()));
	for (Object[] c : rows) grid.add(new JLabel((String) c[1]));
	cells = new GridCell[rows.size()][columnCount];
	for (int line = 0; line < columnCount; line++) {
	    DataRow group = new DataRow();
	    for (int c = 0; c < rows.size(); c++) {
		@SuppressWarnings("unchecked")
		ValueSource field = ((java.util.function.Supplier<ValueSource>) rows.get(c)[2]).get();
		group.bind((String) rows.get(c)[0], field);
		cells[c][line] = new GridCell(this, c, line, field);
		grid.add(cells[c][line].getComponent());
	    }
	    if (rowInitializer != null) rowInitializer.accept(group);
	    groups.add(group);
	}
	add(grid, BorderLayout.CENTER);
	columnOffset = 0;
	showLines();
	revalidate();
	// Lines built once their window is sized (RatioSummaryDialog's, as it opens) grow the window to show them, within the screen.
	java.awt.Container window = getRootPane() == null ? null : getRootPane().getParent();
	if (window != null && window.isDisplayable()) {
	    java.awt.Dimension want = window.getPreferredSize(), screen = window.getGraphicsConfiguration().getBounds().getSize();
	    window.setSize(Math.max(window.getWidth(), Math.min(want.width, screen.width)), Math.max(window.getHeight(), Math.min(want.height, screen.height)));
	    window.validate();
	}
    }

    // ---- lines

    /** Builds the lines on screen again, empty. */
    public void loadRows() {
	finishColumns();
    }

    /** Drops every line. */
    public void clearRows() {
	boolean had = !items.isEmpty();
	items.clear();
	typed.clear();
	refused.clear();
	columnOffset = 0;
	showLines();
	if (had) changed();
    }

    /** The lines given, shown from the first. */
    public void setRows(java.util.List<DataRow> lines) {
	items.clear();
	typed.clear();
	refused.clear();
	items.addAll(lines);
	columnOffset = 0;
	showLines();
	changed();
    }

    /** Runs the change listener once, not again from within itself. */
    private void changed() {
	if (changeListener == null || notifying) return;
	notifying = true;
	try {
	    changeListener.run();
	} catch (Exception e) {
	    showError(e);
	} finally {
	    notifying = false;
	}
    }

    /** Drops every line. */
    public void clear() {
	clearRows();
    }

    /** Reads the lines again from their fields. */
    public void refresh() {
	// A table whose lines were never built (the ratios of RatioSummaryDialog) builds them now.
	if (cells == null) finishColumns();
	stopEditing();
	showFrom(columnOffset);
    }

    /** The lines that hold a value. */
    public int getRowCount() {
	stopEditing();
	return items.size();
    }

    /** The values of a line. */
    public DataRow getRow(int index) {
	stopEditing();
	return items.get(index);
    }

    public Object getValueAt(int index, String column) {
	return getRow(index).getValue(column);
    }

    GridCell cellAt(int column, int line) {
	return cells[column][line];
    }

    /** Whether a line is being edited: Enter then stays in it. */
    void setEditing(boolean editing) {
	this.editing = editing;
    }

    /**
     * Runs the checks of the lines typed up to their last field typed (their validators and lookups: GridCell drops their
     * verifiers, so that a refusal never holds the move across the grid), then keeps the values of
     * the lines on screen; a line left empty at the end is dropped.
     */
    void stopEditing() {
	if (cells == null || checking) return;
	for (int line = 0; line < columnCount; line++) {
	    DataRow group = groups.get(line);
	    int last = 0;
	    for (int c = 1; c <= group.size(); c++) if (group.getField(c) instanceof TextField field && field.isModified()) last = c;
	    if (last > 0) {
		typed.set(columnOffset + line);
		check(line, last);
	    }
	}
	java.util.List<String> before = values();
	for (int line = 0; line < columnCount; line++) {
	    int index = columnOffset + line;
	    DataRow group = groups.get(line);
	    boolean empty = true;
	    for (int c = 1; c <= group.size(); c++) empty &= group.getValue(c) == null;
	    if (index < items.size()) items.set(index, new DataRow(group));
	    else if (!empty) {
		while (items.size() < index) items.add(newRow());
		items.add(new DataRow(group));
	    }
	}
	while (!items.isEmpty() && isEmpty(items.get(items.size() - 1))) items.remove(items.size() - 1);
	editing = false;
	if (!before.equals(values())) changed();
    }

    /**
     * Runs the validators of the line's fields up to the column given, in a line that holds a value and is not refused
     * those not typed too (as a field passed over gets its default); the first refusal, shown by its validator, marks
     * the line refused, and its checks run again once it is typed.
     */
    private void check(int line, int last) {
	DataRow group = groups.get(line);
	boolean passed = !isEmpty(group) && !refused.get(columnOffset + line);
	checking = true;
	try {
	    for (int c = 1; c <= last; c++) {
		if (!(group.getField(c) instanceof TextField field)) continue;
		field.setModified(passed || field.isModified());
		if (field.verify(true)) continue;
		refused.set(columnOffset + line);
		typed.clear(columnOffset + line);
		for (int k = 1; k <= group.size(); k++) if (group.getField(k) instanceof TextField other) other.setModified(false);
		return;
	    }
	} finally {
	    checking = false;
	}
    }

    /**
     * Runs every check of the lines typed since their checks ran, as the grid is accepted: false, with the
     * focus in the first line refused, while a line is refused, so that it is corrected before the lines are taken; else
     * the lines left empty, wherever they are, are dropped, so that the lines typed alone are taken.
     */
    boolean checkLines() {
	stopEditing();
	for (int index = typed.nextSetBit(0); index >= 0 && index < items.size(); index = typed.nextSetBit(index + 1)) {
	    if (index < columnOffset || index >= columnOffset + columnCount) showFrom(index);
	    refused.clear(index);
	    check(index - columnOffset, rows.size());
	}
	typed.clear();
	stopEditing();
	int index = refused.nextSetBit(0);
	if (index < 0 || index >= items.size()) {
	    setRows(items.stream().filter(line -> !isEmpty(line)).toList());
	    return true;
	}
	if (index < columnOffset || index >= columnOffset + columnCount) showFrom(index);
	cells[0][index - columnOffset].focusCell();
	return false;
    }

    private java.util.List<String> values() {
	return items.stream().map(line -> line.toMap().toString()).toList();
    }

    /** Enter in the empty first cell of a line: the lines are kept and the next empty line is shown. */
    void commitEdit() {
	stopEditing();
	if (items.size() >= columnOffset + columnCount) showFrom(items.size() - columnCount + 1);
    }

    void nextRow(Object source) {
	if (selectedColumn + 1 < columnCount) selectedColumn++;
	else showFrom(columnOffset + 1);
    }

    void prevRow(Object source) {
	if (selectedColumn > 0) selectedColumn--;
	else showFrom(columnOffset - 1);
    }

    void showError(Exception error) {
	UiUtil.showError(this, error);
    }

    private void showFrom(int offset) {
	if (cells == null) return;
	stopEditing();
	columnOffset = Math.max(0, Math.min(offset, items.size()));
	showLines();
    }

    /** Shows the lines from the offset in the fields. */
    private void showLines() {
	if (cells == null) return;
	for (int line = 0; line < columnCount; line++) {
	    int index = columnOffset + line;
	    for (int c = 0; c < rows.size(); c++)
		cells[c][line].setObject(index < items.size() ? items.get(index).getValue(c + 1) : null);
	}
	if (bindings != null) for (LookupBinding b : bindings) b.saveSnapshot();
    }

    /** A line with the columns, each holding null. */
    public DataRow newRow() {
	DataRow line = new DataRow();
	for (Object[] c : rows) line.addColumn((String) c[0]);
	return line;
    }

    private static boolean isEmpty(DataRow line) {
	for (int c = 1; c <= line.size(); c++) if (line.getValue(c) != null) return false;
	return true;
    }
}
