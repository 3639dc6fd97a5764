package app.sales;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.Connection;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import lib.util.Errors;
import lib.util.ValueSource;

/**
 * The parameter window of a report or process: its fields are bound to the parameter row
 * (getParams); Aceptar checks the required fields and lookups and runs runProcess, and the window
 * closes unless it stays open.
 */
public class JobFrame extends JInternalFrame implements LoginHost {

    protected final AppContext2 context;
    private final JPanel content = new JPanel(new BorderLayout());
    private final BaseForm params;
    private boolean stayOpen;
    private boolean pendingCheck;
    private final JButton print = new JButton("Imprimir", Icons.PRINT);
    /** The values of the remembered fields of each window, by title and order, while the program runs. */
    private static final java.util.Map<String, Object> remembered = new java.util.HashMap<>();
    private final java.util.List<ValueSource> rememberedFields = new java.util.ArrayList<>();

    public JobFrame(AppContext2 context, String title) {
	super(title, true, true, true, true);
	this.context = context;
	params = new BaseForm(this, null, title);
	JToolBar toolBar = new JToolBar();
	toolBar.setFloatable(false);
	JButton accept = new JButton("Aceptar", Icons.ACCEPT);
	accept.addActionListener(e -> accept());
	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	addInternalFrameListener(new InternalFrameAdapter() {
	    @Override
	    public void internalFrameOpened(InternalFrameEvent e) {
		params.followLookups();
		try {
		    onOpen();
		} catch (Exception ex) {
		    showError(ex);
		}
	    }

	    @Override
	    public void internalFrameClosing(InternalFrameEvent e) {
		if (canClose()) dispose();
	    }
	});
	toolBar.add(accept);
	print.addActionListener(e -> printOnce());
	print.setVisible(false);
	toolBar.add(print);
	JPanel outer = new JPanel(new BorderLayout());
	outer.add(toolBar, BorderLayout.NORTH);
	outer.add(content, BorderLayout.CENTER);
	setContentPane(outer);
    }

    @Override
    public Container getContentPane() {
	return content == null ? super.getContentPane() : content;
    }

    /** Shows this window in the desktop of the main window. */
    public void showFrame() {
	context.addFrame(this);
    }

    public AppContext2 getContext() {
	return context;
    }

    public Connection getConnection() {
	return context == null ? null : context.getConnection();
    }

    /** The parameters: names bound to the fields of the window. */
    public DataRow getParams() {
	return params.getRow();
    }

    public void setRequired(Object field, String caption) {
	params.setRequired(field, caption);
    }

    /** The caption that names the field in messages. */
    public void setLabel(Object field, String caption) {
	params.setLabel(field, caption);
    }

    /** The value the field starts with, and goes back to on reset. */
    public void setDefault(ValueSource field, Object value) {
	params.setDefault(field, value);
	field.setObject(value instanceof ValueSource s ? s.getObject() : value);
    }

    /** The field goes back to its default value. */
    public void restoreDefault(ValueSource field) {
	params.restoreDefault(field);
    }

    /** The combo starts on the option at the index, and goes back to it on reset. */
    public void setInitialSelection(ComboBox combo, int index) {
	combo.setSelectedIndex(index);
	setDefault(combo, combo.getObject());
    }

    public void addLookup(ValueSource code, ValueSource name, String table, String caption) {
	params.addLookup(code, name, table, caption);
    }

    public void addLookup(ValueSource code, ValueSource name, String table) {
	params.addLookup(code, name, table, null);
    }

    /** The key columns of the row name a row of the table; its other columns are read from it. */
    public void addLookup(String keys, DataRow row, String table, String caption) {
	params.addLookup(keys, row, table, caption);
    }

    public void addLookup(String keys, DataRow row, String table) {
	params.addLookup(keys, row, table, null);
    }

    /**
     * The search key in the field of the column opens the list of a table definition, and the row
     * chosen fills the row's columns (as in DialogWindow).
     */
    public void addSearch(String column, DataRow row, String definition) {
	DialogWindow.addSearch(getContext(), column, row, definition);
    }

    /** The same, and choosing a row reloads what the row's columns name when reloadOnSuccess. */
    public void addSearch(String column, DataRow row, String definition, boolean reloadOnSuccess) {
	DialogWindow.addSearch(getContext(), column, row, definition, reloadOnSuccess);
    }

    /** The field that has the focus when the window opens. */
    public void setInitialFocus(java.awt.Component field) {
	addInternalFrameListener(new InternalFrameAdapter() {
	    @Override
	    public void internalFrameOpened(InternalFrameEvent e) {
		field.requestFocusInWindow();
	    }
	});
    }

    /**
     * In print mode the window has an Imprimir button, which checks the parameters and runs the
     * process while the window stays open; Aceptar (execute) then ends the work.
     */
    public void setPrintMode(boolean printMode) {
	print.setVisible(printMode);
    }

    private void printOnce() {
	try {
	    params.validate();
	    validateInput();
	    runProcess();
	} catch (ValidationException e) {
	    Dialogs.showMessage(this, getTitle(), "Revise el dato: " + e.getMessage(), "Aceptar", Dialogs.WARNING);
	} catch (Exception e) {
	    showError(e);
	}
    }

    /** Empties the field. */
    public void clear(ValueSource field) {
	field.setObject(null);
    }

    /** Keeps the field's value, as it was when the window last ran, for the next time it opens. */
    public void remember(ValueSource field) {
	Object value = remembered.get(getTitle() + "#" + rememberedFields.size());
	rememberedFields.add(field);
	if (value != null) field.setObject(value);
    }

    public void addValidator(lib.util.Callback check) {
	params.addValidator(check);
    }

    public void addValidator(Object field, lib.util.Callback check) {
	params.addValidator(field, check);
    }

    /** Whether the window stays open after running. */
    public void setStayOpen(boolean stayOpen) {
	this.stayOpen = stayOpen;
    }

    /** Whether closing after a run asks canClose first, so that work left pending keeps the window open. */
    public void setPendingCheck(boolean pendingCheck) {
	this.pendingCheck = pendingCheck;
    }

    /** The Aceptar command: checks the parameters, asks confirm, runs the process and closes. */
    public void execute() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
	    SocketException {
	params.validate();
	validateInput();
	if (!confirm()) return;
	for (int i = 0; i < rememberedFields.size(); i++)
	    remembered.put(getTitle() + "#" + i, rememberedFields.get(i).getObject());
	try {
	    runProcess();
	} catch (ValidationException | EOFException | FileNotFoundException | InterruptedIOException
		| SocketException | RuntimeException e) {
	    throw e;
	} catch (Exception e) {
	    throw BaseForm.sneaky(e);
	}
	if (!stayOpen && (!pendingCheck || canClose())) dispose();
    }

    void accept() {
	try {
	    execute();
	} catch (ValidationException e) {
	    Dialogs.showMessage(this, getTitle(), "Revise el dato: " + e.getMessage(), "Aceptar", Dialogs.WARNING);
	} catch (Exception e) {
	    showError(e);
	}
    }

    /** Hook: the work of the window, with the parameters checked. */
    public void runProcess() throws Exception {
    }

    /** Hook: checks the parameters beyond the required fields; refuses by throwing. */
    public void validateInput() throws ValidationException, EOFException, FileNotFoundException,
	    InterruptedIOException, SocketException {
    }

    /** Hook: asked before running; false leaves the window as it is. */
    public boolean confirm() {
	return true;
    }

    /** Hook: asked when the window is closed; false keeps it open. */
    public boolean canClose() {
	return true;
    }

    /** Hook: the window has opened. */
    public void onOpen() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
	    SocketException {
    }

    /** Hook: reads again what the parameters show (the names of their codes). */
    public void refresh() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
	    SocketException {
	params.refreshLookups();
    }

    /** Hook: the fields whose state follows the parameters follow them, after a parameter has changed. */
    public void refreshState() {
    }

    /** Hook: the parameters go back to their default values. */
    public void reset() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
	    SocketException {
	params.newRecord();
    }

    public void showError(Throwable error) {
	if (context != null) context.handleError(error);
	else Dialogs.showMessage(this, getTitle(), Errors.describe(error), "Aceptar", Dialogs.ERROR);
    }

    // LoginHost: the window's parameter form serves the bindings that the settings and the panels ask for.
    @Override
    public DataRow getSessionState() {
	return getParams();
    }

    @Override
    public void showMessage(ValueSource field, String procedure, String name) {
	showOptionDialog("CODIGO", new DataRow(field), procedure, name);
    }

    @Override
    public void showDialog(String keys, DataRow row, String table) {
	showOptionDialog(keys, row, table, null);
    }

    @Override
    public void showOptionDialog(String keys, DataRow row, String table, String caption) {
	params.addLookup(keys, row, table, caption);
    }

    @Override
    public void showWarning(String keys, DataRow row, String table) {
	showDialog(keys, row, table);
    }

    @Override
    public void showConfirm(String keys, DataRow row, String table, boolean condition) {
	if (condition) showDialog(keys, row, table);
    }

    @Override
    public void showQuestion(String keys, DataRow row, String table, String caption) {
	showOptionDialog(keys, row, table, caption);
    }

    @Override
    public void showPair(ValueSource field1, ValueSource field2, String procedure, String name) {
	showQuestion("CODIGO", new DataRow(field1, field2), procedure, name);
    }

    @Override
    public void bindRecord(ValueSource field, lib.util.Callback task) {
	addValidator(field, task);
    }

    @Override
    public void bindRecordByName(String column, lib.util.Callback task) {
	addValidator(getParams().getField(column), task);
    }

    @Override
    public void setFieldValue(ValueSource field, Object value) {
	setDefault(field, value);
    }

    @Override
    public void setRequired(ValueSource field, String caption) {
	params.setRequired(field, caption);
    }

    @Override
    public void reload() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
	    SocketException {
	reset();
    }

    @Override
    public java.io.PrintStream getLogStream() {
	return context.getLogStream();
    }

    @Override
    public void process(lib.util.Callback task) throws ValidationException, EOFException, FileNotFoundException,
	    InterruptedIOException, SocketException {
	lib.util.Platform.execute(getLogStream(), task);
    }

    @Override
    public void handleError(Throwable error) {
	showError(error);
    }
}
