package app.sales;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import lib.util.Callback;
import lib.util.ValueSource;

/**
 * A modal dialog of the point of sale over the main window: onOpen() shows it (a subclass fills its
 * fields first); Aceptar runs accept(), which checks the required fields, the lookups and the
 * validators, runs save() and closes the dialog (unless it stays open). isAccepted() tells whether
 * it was accepted.
 */
public class DialogWindow extends BaseDialog2 {

    /** The panel of the subclass's fields; the subclass adds it to the content pane. */
    protected final JPanel contentPanel = new JPanel(new BorderLayout());
    private final AppContext2 context;
    private final BaseForm fields;
    private final JButton acceptButton = new JButton("Aceptar", Icons.ACCEPT),
	    cancelButton = new JButton("Cancelar", Icons.CLEAR);
    private boolean accepted, autoClose = true, validationEnabled = true, largeButtons;

    public DialogWindow(AppContext2 context, String title) {
	super(context, title, true);
	this.context = context;
	fields = new BaseForm(context, null, title);
	JToolBar toolBar = new JToolBar();
	toolBar.setFloatable(false);
	toolBar.add(acceptButton);
	toolBar.add(cancelButton);
	acceptButton.addActionListener(e -> {
	    try {
		runTask(this::accept);
	    } catch (Exception ex) {
		handleError(ex);
	    }
	});
	cancelButton.addActionListener(e -> onClose());
	getContentPane().add(toolBar, BorderLayout.NORTH);
	setToolBar(toolBar);
	installHeader(toolBar);
    }

    public AppContext2 getContext() {
	return context;
    }

    public Connection getConnection() {
	return context == null ? null : context.getConnection();
    }

    /** The values of the dialog, by name. */
    public DataRow getParams() {
	return fields.getRow();
    }

    /** A field that must hold a value when the dialog is accepted. */
    public void addField(ValueSource field) {
	fields.setRequired(field, null);
    }

    /** A field that must hold a value; the caption names it when it is empty. */
    public void setRequired(Object field, String caption) {
	fields.setRequired(field, caption);
    }

    public void setDefault(ValueSource field, Object value) {
	fields.setDefault(field, value);
	field.setObject(value);
    }

    /** A code field whose name field shows the NOMBRE of the table's row with that CODIGO. */
    public void addLookup(ValueSource code, ValueSource name, String table, String caption) {
	fields.addLookup(code, name, table, caption);
    }

    /** The key columns of the row name a row of the table; its other columns are read from it. */
    public void addLookup(String keys, DataRow row, String table, String caption) {
	fields.addLookup(keys, row, table, caption);
    }

    public void addLookup(String keys, DataRow row, String table) {
	fields.addLookup(keys, row, table, null);
    }

    /**
     * The search key in the field of the column opens the list of a table definition (by the name
     * the main window registers it under), and the row chosen fills the row's columns.
     */
    public void addSearch(String column, DataRow row, String definition) {
	addSearch(context, column, row, definition);
    }

    /** The same, for the windows of a context (JobFrame's too). */
    static void addSearch(AppContext2 context, String column, DataRow row, String definition) {
	addSearch(context, column, row, definition, false);
    }

    static void addSearch(AppContext2 context, String column, DataRow row, String definition, boolean reload) {
	if (row.getField(column) instanceof JComponent field) {
	    String name = "search:" + column;
	    field.getInputMap(JComponent.WHEN_FOCUSED).put(UiUtils.searchKeyStroke(), name);
	    field.getActionMap().put(name, new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
		    TableDefinition list = context == null ? null : context.getTableDefinition(definition);
		    if (list != null) list.search(column, row, reload);
		}
	    });
	}
    }

    /** A check of a field, run when it is left and on accepting (while validation is enabled). */
    public void addValidator(Object field, Callback check) {
	fields.addValidator(field, () -> {
	    if (validationEnabled) check.run();
	});
    }

    /** Runs the action when the user changes the value of the field (while validation is enabled). */
    public void onChange(Object field, Callback action) {
	fields.onChange(field, () -> {
	    if (validationEnabled) action.run();
	});
    }

    /** Off while the dialog fills its fields itself: its checks and change actions do not run. */
    public void setValidationEnabled(boolean enabled) {
	validationEnabled = enabled;
    }

    /** Whether accepting closes the dialog (the default) or leaves it open to the subclass. */
    public void setAutoClose(boolean autoClose) {
	this.autoClose = autoClose;
    }

    public void setAccepted(boolean accepted) {
	this.accepted = accepted;
    }

    public boolean isAccepted() {
	return accepted;
    }

    /** Large buttons, for the touch screen of an active point of sale. */
    public void setActive(boolean active) {
	if (active == largeButtons) return;
	largeButtons = active;
	for (JButton b : new JButton[] { acceptButton, cancelButton }) {
	    Font f = b.getFont();
	    b.setFont(f.deriveFont(active ? f.getSize2D() * 2 : f.getSize2D() / 2));
	}
    }

    /** Shows the dialog and waits until it is closed; a subclass fills its fields first. */
    public void onOpen() {
	accepted = false;
	fields.followLookups();
	pack();
	setLocationRelativeTo(getOwner());
	setVisible(true);
    }

    /** Aceptar: the fields are checked, the work is saved and the dialog closes. */
    public void accept() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException,
	    SQLException {
	if (validationEnabled) fields.validate();
	save();
	accepted = true;
	if (autoClose) closeDialog();
    }

    /** Runs the work with the busy cursor; a failure is passed on to the caller, which reports it. */
    @Override
    public void runTask(Callback task) {
	java.awt.Cursor cursor = getCursor();
	setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
	try {
	    task.run();
	} catch (Exception e) {
	    throw BaseForm.sneaky(e);
	} finally {
	    setCursor(cursor);
	}
    }

    /** Hook: the work of the dialog, once its fields are checked. */
    public void save() throws SQLException {
    }
}
