package app.sales;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;

import lib.util.ValueSource;

/**
 * The record navigation of a field of a data dialog: while the field has the focus, the move
 * buttons of the dialog's NavigationControls load the first, previous, next or last record of the
 * table (in the order of its key columns) into the dialog's row, and the search button lets the
 * user pick one from a list.
 */
public class ValueTask {

    public static final int FIRST = 0, PREVIOUS = 1, NEXT = 2, LAST = 3;

    private final Object owner;
    private final String name;
    private final NavigationControls controls;
    private final boolean movable;
    private final QueryBuilder builder;
    private final DataRow row;
    private final String caption;
    private final String[] order;
    private String query, filter;
    private DataRow queryRow;

    /**
     * @param owner the dialog or window (it reports the errors)
     * @param name the field of the row the task belongs to
     * @param movable whether the move buttons load records
     * @param editable, executable flags of the caller's own kind of task, not read here
     * @param query the table read
     * @param columns the columns of the list
     * @param order the key columns that order the records (comma separated)
     * @param filter an SQL condition on the records, or null
     */
    public ValueTask(Object owner, String name, NavigationControls controls, boolean movable, boolean editable,
	    boolean executable, QueryBuilder builder, String query, DataRow row, String[] columns, String caption,
	    String order, String filter) {
	this.owner = owner;
	this.name = name;
	this.controls = controls;
	this.movable = movable;
	this.builder = builder;
	this.query = query;
	this.row = row;
	this.queryRow = row;
	this.caption = caption;
	this.order = order.split(",");
	this.filter = filter;
	if (row.getField(name) instanceof Component field) field.addFocusListener(new FocusAdapter() {
	    @Override
	    public void focusGained(FocusEvent e) {
		controls.setTarget(ValueTask.this);
		try {
		    updateControls();
		} catch (Exception ex) {
		    handleError(ex);
		}
	    }
	});
    }

    public DataRow getRow() {
	return row;
    }

    /** The column of the field: the list is positioned on its value. */
    public String getSearchValue() {
	return name;
    }

    public String getCaption() {
	return caption;
    }

    /** The table (or chain of tables, the first one read) the records come from. */
    public String getQuery() {
	return query;
    }

    public void setQuery(String query) {
	this.query = query;
    }

    /** The row whose key columns name the record and that takes its values. */
    public void setQueryRow(DataRow queryRow) {
	this.queryRow = queryRow;
    }

    public String getFilter() {
	return filter;
    }

    public void setFilter(String filter) {
	this.filter = filter;
    }

    private String table() {
	String first = query.split(",")[0].trim();
	int space = first.indexOf(' ');
	return space < 0 ? first : first.substring(0, space);
    }

    private Object[] key() {
	Object[] key = new Object[order.length];
	for (int i = 0; i < order.length; i++) key[i] = queryRow.getValue(order[i].trim());
	return key;
    }

    /** Loads the record of a direction; the row stays as it is when there is none. */
    public void move(int direction) throws ValidationException, EOFException, FileNotFoundException,
	    InterruptedIOException, SocketException, SQLException {
	DataRow found = builder.step(table(), trimmed(), filter, key(), direction);
	if (found == null) return;
	for (String k : order) queryRow.set(k.trim(), found.getValue(k.trim()));
	loadRecord();
	updateControls();
    }

    private String[] trimmed() {
	String[] keys = new String[order.length];
	for (int i = 0; i < order.length; i++) keys[i] = order[i].trim();
	return keys;
    }

    /** Reads the record of the key the row holds into the row's columns. */
    public void loadRecord() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
	    SocketException {
	try {
	    DataRow found = builder.read(table(), trimmed(), key());
	    if (found == null) return;
	    for (String column : queryRow.keyFields().split(","))
		if (found.indexOf(column) > 0) queryRow.set(column, found.getValue(column));
	} catch (SQLException e) {
	    throw new ValidationException(e.getMessage());
	}
    }

    /** Hook: the search button. */
    public void runSearch() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
	    SocketException {
    }

    /** Enables the buttons of the controls for this task. */
    public void updateControls() throws ValidationException, EOFException, FileNotFoundException,
	    InterruptedIOException, SocketException {
	ValueSource field = row.getField(name);
	boolean enabled = !(field instanceof Component c) || c.isEnabled();
	controls.setEnabled(movable && enabled, enabled);
    }

    void handleError(Exception error) {
	if (owner instanceof BaseDialog2 d) d.handleError(error);
	else if (owner instanceof BaseFrame f) f.showError(error);
	else error.printStackTrace();
    }
}
