package app.sales;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import lib.util.Callback;
import lib.util.Errors;
import lib.util.ValueSource;

/**
 * The options window of a process (ImportWindow): its fields go in the content pane; Aceptar checks
 * the required fields, lookups and validators, asks confirm() and then runs accept(); Cancelar closes
 * it.
 */
public class BaseDialog extends JInternalFrame {

    protected final Object owner;
    private final JPanel content = new JPanel(new BorderLayout());
    final BaseForm fields;

    public BaseDialog(Object owner) {
	super(owner instanceof ImportWindow w ? w.getTitle() : "", true, true, false, true);
	this.owner = owner;
	if (owner instanceof ImportWindow w) w.dialog = this;
	fields = new BaseForm(this, null, getTitle());
	JToolBar toolBar = new JToolBar();
	toolBar.setFloatable(false);
	JButton cancel = new JButton("Cancelar", Icons.CLEAR);
	accept = new JButton("Aceptar", Icons.ACCEPT);
	accept.addActionListener(e -> runTask(() -> {
	    fields.validate();
	    if (confirm()) acceptAll();
	}));
	cancel.addActionListener(e -> {
	    if (canClose()) closeDialog();
	});
	toolBar.add(accept);
	toolBar.add(cancel);
	newButton.addActionListener(e -> runTask(() -> {
	    if (allowsNewSale()) reset();
	}));
	deleteButton.addActionListener(e -> runTask(() -> {
	    if (confirmDeleteLine()) {
		deleteTicketLine();
		deleteSale();
	    }
	}));
	menuButton.addActionListener(e -> runTask(this::showMenu));
	printButton.addActionListener(e -> runTask(this::print));
	auxButton.addActionListener(e -> runTask(this::secondaryAction));
	undoButton.addActionListener(e -> runTask(() -> {
	    if (confirmUndo()) reset();
	}));
	testButton.addActionListener(e -> runTask(this::testEmail));
	for (JButton b : new JButton[] { newButton, deleteButton, menuButton, printButton, auxButton, undoButton, testButton }) {
	    b.setVisible(false);
	    toolBar.add(b);
	}
	// A dialog that has its own undo (confirmUndo) shows Deshacer.
	try {
	    undoButton.setVisible(getClass().getMethod("confirmUndo").getDeclaringClass() != BaseDialog.class);
	} catch (NoSuchMethodException e) {
	    throw new IllegalStateException(e);
	}
	JPanel outer = new JPanel(new BorderLayout());
	outer.add(toolBar, BorderLayout.NORTH);
	outer.add(content, BorderLayout.CENTER);
	outer.add(statusBar, BorderLayout.SOUTH);
	statusBar.setVisible(false);
	setContentPane(outer);
	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	addInternalFrameListener(new javax.swing.event.InternalFrameAdapter() {
	    @Override
	    public void internalFrameActivated(javax.swing.event.InternalFrameEvent e) {
		if (opened) runTask(BaseDialog.this::refresh);
	    }

	    @Override
	    public void internalFrameClosing(javax.swing.event.InternalFrameEvent e) {
		if (canClose()) closeDialog();
	    }
	});
    }

    // ---- a dialog that writes records as it goes: Aceptar saves the record and the dialog stays open

    private boolean recordDialog;
    private final JButton newButton = new JButton("Nuevo", Icons.NEW), deleteButton = new JButton("Borrar", Icons.DELETE),
	    menuButton = new JButton("Menú", Icons.MENU), printButton = new JButton("Imprimir", Icons.PRINT),
	    auxButton = new JButton("Opciones", Icons.MENU), undoButton = new JButton("Deshacer"), testButton = new JButton("Probar", Icons.EXECUTE);
    private final StatusBar statusBar = new StatusBar();

    /** The dialog writes records: Aceptar saves each one and a new one may be started. */
    public void setInsertAllowed(boolean allowed) {
	recordDialog = allowed;
	newButton.setVisible(allowed);
	menuButton.setVisible(allowed);
	statusBar.setVisible(allowed);
    }

    public void setDeleteAllowed(boolean allowed) {
	deleteButton.setVisible(allowed);
    }

    public void setAcceptEnabled(boolean enabled) {
	accept.setEnabled(enabled);
    }

    /** Shows the Probar command (testEmail). */
    public void setTestEnabled(boolean enabled) {
	testButton.setVisible(enabled);
    }

    /** Hook: the Probar command, a test of what the fields hold (a mail to the address typed). */
    public void testEmail() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
	    SocketException {
    }

    /** Shows the Menú command (showMenu) in a dialog that does not write records one by one. */
    public void setMenuVisible(boolean visible) {
	menuButton.setVisible(visible);
    }

    private boolean saveOnAccept = true;

    /** Whether Aceptar writes what the fields hold (save) before the dialog closes. */
    public void setSaveOnAccept(boolean save) {
	saveOnAccept = save;
    }

    /** The dialog as the owner of its message boxes and menus, and of the checks of its fields. */
    public BaseDialog getOwnerPanel() {
	return this;
    }

    public StatusBar getStatusBar() {
	return statusBar;
    }

    /** Hook: writes the record that the fields hold. */
    public void prepareSave() throws SQLException {
    }

    /** Hook: the record has been written. */
    public void saveState() throws IOException, SQLException {
    }

    /** Hook: whether Nuevo may start a new record. */
    public boolean allowsNewSale() {
	return recordDialog;
    }

    /** Hook: asked before Borrar deletes; false keeps the record. */
    public boolean confirmDeleteLine() {
	return Dialogs.confirm(this, getTitle(), "¿Desea borrar el registro?", "Sí", "No", Dialogs.QUESTION);
    }

    /** Hook: deletes the record. */
    public void deleteTicketLine() throws SQLException {
    }

    /** Hook: the record has been deleted. */
    public void deleteSale() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
	    SocketException {
    }

    /** Shows the Imprimir command (print). */
    public void setPrintEnabled(boolean enabled) {
	printButton.setVisible(enabled);
    }

    /** Hook: the Imprimir command. */
    public void print() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
	    SocketException {
    }

    private boolean autoClose;

    /** Whether the dialog closes once accept() has done its work. */
    public void setAutoClose(boolean close) {
	autoClose = close;
    }

    /** Hook: the Menú command shows the actions of the dialog. */
    public void showMenu() throws IOException, SQLException {
    }

    /** Hook: the field that takes the focus after each save; null leaves it where it is. */
    public javax.swing.JComponent focusTarget() {
	return null;
    }

    private javax.swing.JComponent[] focusOrder;

    /** The fields in the order the focus visits them; the first enabled one gets the focus when the dialog opens. */
    public void registerFields(javax.swing.JComponent... components) {
	focusOrder = components;
	for (int i = 0; i + 1 < components.length; i++)
	    UiUtil.setNextFocus(components[i], java.util.Arrays.copyOfRange(components, i + 1, components.length));
    }

    /** Enter in any of these fields accepts the dialog. */
    public void setSubmitFields(javax.swing.JComponent... components) {
	for (javax.swing.JComponent c : components) c.addKeyListener(new java.awt.event.KeyAdapter() {
	    @Override
	    public void keyPressed(java.awt.event.KeyEvent e) {
		if (e.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER) {
		    e.consume();
		    accept.doClick();
		}
	    }
	});
    }

    private final JButton accept;

    @Override
    public Container getContentPane() {
	return content == null ? super.getContentPane() : content;
    }

    public AppContext2 getContext() {
	return owner instanceof ImportWindow w ? w.getContext() : null;
    }

    public Connection getConnection() {
	AppContext2 context = getContext();
	return context == null ? null : context.getConnection();
    }

    /** The values of the dialog, by name. */
    public DataRow getParams() {
	return fields.getRow();
    }

    /** The caption that names the field in messages. */
    public void setLabel(Object field, String caption) {
	fields.setLabel(field, caption);
    }

    /** Runs the action when the user changes the value of the field. */
    public void onChange(Object field, Callback action) {
	fields.onChange(field, action);
    }

    public void setRequired(Object field, String caption) {
	fields.setRequired(field, caption);
    }

    /** The field may not be left empty; the label given to it names it. */
    public void setRequired(Object field) {
	fields.setRequired(field, fields.labelOf(field));
    }

    /** The value the field starts with each time the dialog opens. */
    public void setDefault(ValueSource field, Object value) {
	fields.setDefault(field, value);
	field.setObject(value instanceof ValueSource s ? s.getObject() : value);
    }

    /** The value the field shows now; unlike a default, it is not set again when the dialog opens. */
    public void setInitial(ValueSource field, Object value) {
	field.setObject(value);
    }

    public void addLookup(ValueSource code, ValueSource name, String table, String caption) {
	fields.addLookup(code, name, table, caption);
    }

    public void addLookup(ValueSource code, ValueSource name, String table) {
	fields.addLookup(code, name, table, null);
    }

    /** The code must name a row of the table; no name is shown. */
    public void addLookup(ValueSource code, String table, String caption) {
	fields.addLookup(code, null, table, caption);
    }

    public void addLookup(String column, DataRow lookupRow, String table, String caption) {
	fields.addLookup(column, lookupRow, table, caption);
    }

    public void addLookup(String column, DataRow lookupRow, String table) {
	fields.addLookup(column, lookupRow, table, null);
    }

    /** The search key in the field of the column opens the list of the definition; choosing a row reloads the row's columns when reloadOnSuccess. */
    public void addSearch(String column, DataRow row, String definition, boolean reloadOnSuccess) {
	DialogWindow.addSearch(getContext(), column, row, definition, reloadOnSuccess);
    }

    /** On each field of the keys (comma separated) the search key shows the list of the definition, filtered by the row. */
    public void addViewLookup(String keys, DataRow row, String definition) {
	for (String key : keys.split(",")) DialogWindow.addSearch(getContext(), key.trim(), row, definition);
    }

    private boolean transactional;
    private java.awt.Component focusField;

    /** The field that has the focus when the dialog opens. */
    public void setFocusField(java.awt.Component field) {
	focusField = field;
    }
    private final java.util.Map<ValueSource, String> preferenceKeys = new java.util.LinkedHashMap<>();

    /** Whether accept() works in one transaction: what it wrote is also rolled back when it fails. */
    public void setTransactional(boolean transactional) {
	this.transactional = transactional;
    }

    /** The field starts with the value it had when the dialog was last accepted, kept in the user's preferences under the key. */
    public void setPreferenceKey(ValueSource field, String key) {
	preferenceKeys.put(field, key);
    }

    private java.util.prefs.Preferences preferences() {
	return java.util.prefs.Preferences.userNodeForPackage(BaseDialog.class).node(getClass().getSimpleName());
    }

    /**
     * Runs accept() and commits what it wrote on the connection it leaves (a dialog may reopen the year), rolled back
     * when it fails if the dialog is transactional, and keeps the preferred values.
     */
    void acceptAll() throws IOException, SQLException {
	Connection connection = transactional ? getConnection() : null;
	try {
	    accept();
	    commit();
	    if (autoClose && opened) closeDialog();
	} catch (IOException | SQLException | RuntimeException e) {
	    if (connection != null && !connection.getAutoCommit()) connection.rollback();
	    throw e;
	}
	preferenceKeys.forEach((field, key) -> {
	    if (field.getObject() == null) preferences().remove(key);
	    else preferences().put(key, String.valueOf(field.getObject()));
	});
    }

    /** The field keeps its value when the dialog opens again. */
    public void keepValue(Object field) {
	fields.keepValue(field);
    }

    /**
     * The other columns of the row are read from a server procedure ('SELECT' and the key columns by name) when
     * the user leaves a key typed, with the lookups keyed on it: a dialog reads no record.
     */
    public void addProcedure(String keys, DataRow procedureRow, String procedure) {
	fields.addProcedure(keys, procedureRow, procedure);
	for (String key : keys.split(",")) onChange(procedureRow.getField(key.trim()), fields::refreshLookups);
    }

    /** A field that the search list of the dialog shows and searches, under the caption. */
    public void addSearchField(ValueSource field, String caption) {
	fields.addSearchColumn(field, caption);
    }

    /** A field that must hold a value, starting at the given value each time the dialog opens. */
    public void addField(ValueSource field, Object value, String caption) {
	setDefault(field, value);
	setRequired(field, caption);
    }

    /** Ends the transaction open on the connection, before a task works on it. */
    public void commit() {
	try {
	    Connection connection = getConnection();
	    if (connection != null && !connection.getAutoCommit()) connection.commit();
	} catch (SQLException e) {
	    throw BaseForm.sneaky(e);
	}
    }

    public void addValidator(Callback check) {
	fields.addValidator(check);
    }

    public void addValidator(Object field, Callback check) {
	fields.addValidator(field, check);
    }

    /** Shows the dialog in the main window's desktop, with its fields at their starting values. */
    public void open() {
	runTask(() -> {
	    reset();
	    fields.followLookups();
	    if (getParent() == null && getContext() != null) getContext().addFrame(this);
	    pack();
	    if (centered && getDesktopPane() != null)
		setLocation(Math.max(0, (getDesktopPane().getWidth() - getWidth()) / 2), Math.max(0, (getDesktopPane().getHeight() - getHeight()) / 2));
	    setVisible(true);
	    if (focusField != null) focusField.requestFocusInWindow();
	    if (saveSize) setSize(preferences().getInt("width", getWidth()), preferences().getInt("height", getHeight()));
	    if (savePosition) setLocation(preferences().getInt("x", getX()), preferences().getInt("y", getY()));
	    onOpen();
	    focusFirstField();
	    opened = true;
	});
    }

    private boolean saveSize, savePosition, opened, centered;

    /** Whether the dialog opens in the middle of the desktop. */
    public void setCentered(boolean centered) {
	this.centered = centered;
    }

    /** The dialog opens with the size it had when it was last closed. */
    public void setSaveSize(boolean save) {
	saveSize = save;
    }

    /** The dialog opens where it was when it was last closed. */
    public void setSavePosition(boolean save) {
	savePosition = save;
    }

    /** Hook: the focus goes to the first enabled field of the focus order. */
    public void focusFirstField() {
	if (focusOrder != null) for (javax.swing.JComponent c : focusOrder) if (c.isEnabled()) {
	    c.requestFocusInWindow();
	    break;
	}
    }

    /** Hook: the dialog, once open, is brought to the front again: what it shows is read again. */
    public void refresh() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
	    SocketException {
    }

    /** Whether the dialog offers its second command (secondaryAction) in the tool bar. */
    public void showAuxButton(boolean visible) {
	auxButton.setVisible(visible);
    }

    /** Hook: the second command of the dialog. */
    public void secondaryAction() throws SQLException {
    }

    /** The main window: the dialog's own message boxes, choosers and dialogs belong to it. */
    public AppContext2 getOwnerWindow() {
	return getContext();
    }

    private boolean selectionEnabled;

    /** On closing, the dialog hands its current record to the main window as the selection of its table (saveSelection). */
    public void setSelectionEnabled(boolean enabled) {
	selectionEnabled = enabled;
    }

    /** Hook: hands the current record to the main window (AppContext2.setSelection). */
    public void saveSelection() {
    }

    public void closeDialog() {
	if (selectionEnabled) saveSelection();
	if (saveSize) {
	    preferences().putInt("width", getWidth());
	    preferences().putInt("height", getHeight());
	}
	if (savePosition) {
	    preferences().putInt("x", getX());
	    preferences().putInt("y", getY());
	}
	opened = false;
	setVisible(false);
	dispose();
    }

    /** Hook: asked before Deshacer gives the fields back their starting values (reset); false keeps them. */
    public boolean confirmUndo() {
	return false;
    }

    /** Marks the values of the dialog as changed, whatever they hold. */
    public void markModified() {
	fields.markChanged(true);
    }

    /** Hook: asked before accepting; false leaves the dialog open. */
    public boolean confirm() {
	return true;
    }

    /** Hook: the work of the dialog, once its fields are checked: it saves and closes. */
    public void accept() throws IOException, SQLException {
	if (recordDialog) {
	    prepareSave();
	    saveState();
	    if (focusTarget() != null) focusTarget().requestFocusInWindow();
	    return;
	}
	if (saveOnAccept) save();
	closeDialog();
    }

    /** Hook: writes what the dialog's fields hold. */
    public void save() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
    }

    /** Hook: asked when the user gives up; false keeps the dialog open. */
    public boolean canClose() {
	return true;
    }

    /** Hook: the fields take their starting values; the dialog does it each time it opens. */
    public void reset() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
	    SocketException {
	fields.newRecord();
	preferenceKeys.forEach((field, key) -> {
	    String value = preferences().get(key, null);
	    if (value != null) field.setObject(value);
	});
    }

    /** Hook: the dialog has been shown. */
    public void onOpen() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
	    SocketException {
    }

    /** Runs a piece of work; a refused check is shown with its caption, an error is reported. */
    public void runTask(Callback task) {
	try {
	    task.run();
	} catch (ValidationException e) {
	    Dialogs.showMessage(this, getTitle(), "Revise el dato: " + e.getMessage(), "Aceptar", Dialogs.WARNING);
	} catch (Exception e) {
	    showError(e);
	}
    }

    /** Runs a piece of work whose error, written to the log, goes on to the caller. */
    public void runSafely(Callback task) throws ValidationException, EOFException, FileNotFoundException,
	    InterruptedIOException, SocketException {
	lib.util.Platform.execute(getContext().getLogStream(), task);
    }

    public void showError(Throwable error) {
	if (getContext() != null) getContext().handleError(error);
	else Dialogs.showMessage(this, getTitle(), Errors.describe(error), "Aceptar", Dialogs.ERROR);
    }
}
