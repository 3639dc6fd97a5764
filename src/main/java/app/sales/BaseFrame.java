package app.sales;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import lib.util.Callback;
import lib.util.Errors;

/**
 * A window of the program inside the main window's desktop, holding one or more forms. Its tool bar
 * starts a new record, saves, deletes and searches on the form that holds the focus (the first form
 * when none does); a refused check is shown with the caption of its field.
 */
public class BaseFrame extends JInternalFrame {

    protected final AppContext2 context;
    private final JPanel content = new JPanel(new BorderLayout());
    private final List<BaseForm> forms = new ArrayList<>();
    private JComponent[] focusOrder;
    final JButton newButton = button("Nuevo", Icons.NEW), saveButton = button("Guardar", Icons.SAVE),
	    deleteButton = button("Borrar", Icons.DELETE), searchButton = button("Buscar", Icons.SEARCH),
	    printButton = button("Imprimir", Icons.PRINT), menuButton = button("Menú", Icons.MENU),
	    testButton = button("Probar", Icons.EXECUTE), sendButton = button("Env\u00edo", Icons.MAIL);

    final JButton relatedButton = button("Relacionado", Icons.REFERENCE);

    /** The Copy command, shown when a form of the window may copy its record (setCopyEnabled). */
    final JButton copyButton = button("Duplicar", Icons.NEW);

    public BaseFrame(AppContext2 context) {
	super("", true, true, true, true);
	this.context = context;
	JToolBar toolBar = new JToolBar();
	toolBar.setFloatable(false);
	for (JButton b : new JButton[] { newButton, saveButton, deleteButton, searchButton, printButton, menuButton, testButton, sendButton })
	    toolBar.add(b);
	testButton.setVisible(false);
	sendButton.setVisible(false);
	newButton.addActionListener(e -> runCommand(() -> {
	    if (currentForm() != null) currentForm().newRecord();
	}));
	saveButton.addActionListener(e -> runCommand(() -> {
	    if (currentForm() != null) currentForm().save();
	}));
	deleteButton.addActionListener(e -> runCommand(() -> {
	    BaseForm form = currentForm();
	    if (form != null && !form.isNewRecord() && Dialogs.confirm(this, getTitle(), "¿Desea borrar el registro?", "Sí", "No",
		    Dialogs.QUESTION)) form.delete();
	}));
	searchButton.addActionListener(e -> runCommand(() -> {
	    if (currentForm() != null) currentForm().search();
	}));
	printButton.addActionListener(e -> runCommand(this::print));
	menuButton.addActionListener(e -> runCommand(this::showMenu));
	testButton.addActionListener(e -> runCommand(this::runTest));
	sendButton.addActionListener(e -> runCommand(this::openSend));
	toolBar.add(copyButton);
	copyButton.setVisible(false);
	copyButton.addActionListener(e -> runCommand(() -> {
	    if (currentForm() != null && currentForm().isCopyEnabled()) currentForm().copyRecord();
	}));
	toolBar.add(relatedButton);
	relatedButton.setVisible(false);
	relatedButton.addActionListener(e -> runCommand(() -> {
	    if (currentForm() != null) currentForm().openRelated();
	}));
	JPanel outer = new JPanel(new BorderLayout());
	outer.add(toolBar, BorderLayout.NORTH);
	outer.add(content, BorderLayout.CENTER);
	setContentPane(outer);
	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	addInternalFrameListener(new InternalFrameAdapter() {
	    @Override
	    public void internalFrameActivated(InternalFrameEvent e) {
		for (BaseForm f : forms) if (f.autoRefresh) run(f::refresh);
	    }

	    @Override
	    public void internalFrameClosing(InternalFrameEvent e) {
		// setClosed fires this event too: only the close box's one runs tryClose.
		if (!closing) tryClose();
	    }

	    @Override
	    public void internalFrameOpened(InternalFrameEvent e) {
		prepareForms();
		if (autoPack) pack();
		if (centered && getDesktopPane() != null)
		    setLocation(Math.max(0, (getDesktopPane().getWidth() - getWidth()) / 2), Math.max(0, (getDesktopPane().getHeight() - getHeight()) / 2));
		if (focusOrder != null)
		    for (JComponent c : focusOrder) if (c.isEnabled()) {
			c.requestFocusInWindow();
			break;
		    }
	    }
	});
    }

    private static JButton button(String text, ImageIcon icon) {
	JButton b = new JButton(text, icon);
	b.setFocusable(false);
	return b;
    }

    /** The panel that the forms fill; the tool bar stays above it. */
    @Override
    public Container getContentPane() {
	return content == null ? super.getContentPane() : content;
    }

    /** Marks the fields of the extended edition: without its features they stay disabled. */
    public void markComponents(JComponent[] components) {
	if (context != null && context.hasExtendedFeatures()) return;
	for (JComponent c : components) {
	    c.putClientProperty(EXTENDED_EDITION, Boolean.TRUE);
	    c.setEnabled(false);
	}
    }

    private static final String EXTENDED_EDITION = "extendedEdition";

    /** Whether the field belongs to an edition that is not the one running: it is never enabled. */
    static boolean isLocked(JComponent field) {
	return field.getClientProperty(EXTENDED_EDITION) != null;
    }

    public AppContext2 getContext() {
	return context;
    }

    public Connection getConnection() {
	return context == null ? null : context.getConnection();
    }

    void addForm(BaseForm form) {
	forms.add(form);
	String title = form.getTitle();
	if (title != null && (getTitle() == null || getTitle().isEmpty())) setTitle(title);
    }

    /** Gets each form ready (key and lookup fields followed, empty record); the window does it when opened. */
    public void prepareForms() {
	for (BaseForm f : new ArrayList<>(BaseForm.unattached.keySet()))
	    if (f.getFrame() == this) {
		BaseForm.unattached.remove(f);
		addForm(f);
	    }
	for (BaseForm f : new ArrayList<>(forms)) if (!(f instanceof FormBase d && d.getMaster() != null)) f.prepare();
	for (BaseForm f : new ArrayList<>(forms)) f.prepare();
	for (BaseForm f : forms) if (f.isTestEnabled()) testButton.setVisible(true);
	for (BaseForm f : forms) if (f.isSendEnabled()) sendButton.setVisible(true);
	for (BaseForm f : forms) if (f.isRelatedEnabled()) relatedButton.setVisible(true);
	for (BaseForm f : forms) if (f.isCopyEnabled() && f.copies()) copyButton.setVisible(true);
	for (BaseForm f : forms) if (f.isMenuEnabled()) menuButton.setVisible(true);
    }

    /** The form of the focused field, else the current screen, else the first form (null when none). */
    BaseForm currentForm() {
	Component focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
	if (focus != null) for (BaseForm f : forms) if (f.owns(focus)) return f;
	if (currentScreen != null) return currentScreen;
	return forms.isEmpty() ? null : forms.get(0);
    }

    private BaseForm currentScreen;

    /** The form the window works on now, in a window that shows one form at a time. */
    public BaseForm getCurrentScreen() {
	return currentScreen;
    }

    /** Hook: the window turns to one of its forms (the tool bar acts on it). */
    public void setCurrentScreen(BaseForm form) {
	currentScreen = form;
    }

    /** Whether the login is the administrator's (DBA or ADMIN), as the login dialog's admin mode chooses. */
    public boolean isAdminMode() {
	AccountCredentials login = getContext() == null ? null : getContext().getCredentials();
	return login != null && ("DBA".equals(login.getUser()) || "ADMIN".equals(login.getUser()));
    }

    /**
     * The fields in the order the focus visits them: Enter in one goes to the next enabled one, and
     * the first gets the focus when the window opens.
     */
    public void registerFields(JComponent... components) {
	focusOrder = components;
	for (int i = 0; i < components.length; i++) {
	    JComponent[] next = java.util.Arrays.copyOfRange(components, i + 1, components.length);
	    if (next.length > 0) UiUtil.setNextFocus(components[i], next);
	}
    }

    /** The search key in any of these fields runs the Search command of the window. */
    public void setSearchable(JComponent... components) {
	for (JComponent c : components) {
	    c.getInputMap(JComponent.WHEN_FOCUSED).put(UiUtils.searchKeyStroke(), "search");
	    c.getActionMap().put("search", new javax.swing.AbstractAction() {
		@Override
		public void actionPerformed(java.awt.event.ActionEvent e) {
		    searchButton.doClick();
		}
	    });
	}
    }

    /** Enter in any of these fields saves the record. */
    public void registerLastFields(JComponent... components) {
	for (JComponent c : components) c.addKeyListener(new KeyAdapter() {
	    @Override
	    public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
		    e.consume();
		    saveButton.doClick();
		}
	    }
	});
    }

    /** Hook: the Test command (Probar); the form with the focus runs its test. */
    public void runTest() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
	    SocketException {
	if (currentForm() != null) currentForm().runTest();
    }

    private boolean autoPack;

    private boolean centered;

    /** Whether the window opens in the middle of the desktop. */
    public void setCentered(boolean centered) {
	this.centered = centered;
    }

    /** Whether the window takes the size of its contents each time it opens. */
    public void setAutoPack(boolean autoPack) {
	this.autoPack = autoPack;
    }

    /** The window opens where, and as large as, the user last closed it (kept in the user's preferences). */
    public void setRememberBounds(boolean remember) {
	if (!remember) return;
	java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userNodeForPackage(BaseFrame.class).node(getClass().getSimpleName());
	addInternalFrameListener(new InternalFrameAdapter() {
	    @Override
	    public void internalFrameOpened(InternalFrameEvent e) {
		String[] b = prefs.get("bounds", "").split(",");
		if (b.length == 4) javax.swing.SwingUtilities.invokeLater(() -> setBounds(Integer.parseInt(b[0]), Integer.parseInt(b[1]),
			Integer.parseInt(b[2]), Integer.parseInt(b[3])));
	    }

	    @Override
	    public void internalFrameClosing(InternalFrameEvent e) {
		prefs.put("bounds", getX() + "," + getY() + "," + getWidth() + "," + getHeight());
	    }
	});
    }

    /** Whether the records of the window's forms may be changed. */
    public void setEditable(boolean editable) {
	for (BaseForm f : forms) f.setEditable(editable);
    }

    /** Hook: the Print command; the form with the focus prints. */
    public void print() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
	    SocketException, java.sql.SQLException {
	if (currentForm() != null && currentForm().isPrintEnabled()) currentForm().print();
    }

    /** Hook: the Send command (Envío); the form with the focus sends what it shows. */
    public void openSend() throws ValidationException, java.io.IOException, java.sql.SQLException {
	if (currentForm() != null) currentForm().openSend();
    }

    /** Shows the Send command whatever the forms say (the window sends by itself). */
    public void setMailEnabled(boolean enabled) {
	sendButton.setVisible(enabled);
    }

    /** Shows or hides the Print command. */
    public void setPrintEnabled(boolean enabled) {
	printButton.setVisible(enabled);
    }

    /** Shows or hides the Menu command. */
    public void setMenuEnabled(boolean enabled) {
	menuButton.setVisible(enabled);
    }

    /** Hook: the user closes the window (its close box); it stays open when this gives false. */
    public boolean tryClose() {
	closing = true;
	try {
	    setClosed(true);
	    return true;
	} catch (java.beans.PropertyVetoException e) {
	    return false;
	} finally {
	    closing = false;
	}
    }

    /** True while tryClose closes the window. */
    private boolean closing;

    /** Shows a notice with the window's title. */
    public void showMessage(String message) {
	Dialogs.showMessage(this, getTitle(), message, "Aceptar", Dialogs.INFORMATION);
    }

    /**
     * Hook: the window is opened on a record: the current form reads the one of the row's key
     * columns; a key column that the row lacks keeps the form's own value (a contact's type).
     */
    public void onRecord(DataRow row) {
	BaseForm form = currentForm();
	if (form == null || row == null) return;
	String[] names = form.getKeyColumns();
	Object[] key = new Object[names.length];
	for (int i = 0; i < names.length; i++) key[i] = (row.indexOf(names[i]) > 0 ? row : form.getRow()).getValue(names[i]);
	form.load(key);
    }

    /** Hook: the Menu command; the form with the focus shows its actions. */
    public void showMenu() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
	    SocketException, java.sql.SQLException {
	if (currentForm() != null) currentForm().showMenu();
    }

    /**
     * Runs a command of the tool bar (the Menú's too) as one transaction, as BaseForm.runTask does: what it writes
     * is committed when it ends and rolled back when it fails.
     */
    void runCommand(Callback command) {
	run(() -> BaseForm.transaction(getConnection(), command));
    }

    /** Runs a command of the window; a refused check or an error is shown, not thrown. */
    void run(Callback command) {
	try {
	    command.run();
	} catch (ValidationException e) {
	    Dialogs.showMessage(this, getTitle(), "Revise el dato: " + e.getMessage(), "Aceptar", Dialogs.WARNING);
	} catch (Exception e) {
	    showError(e);
	}
    }

    public void showError(Throwable error) {
	if (context != null) context.handleError(error);
	else Dialogs.showMessage(this, getTitle(), Errors.describe(error), "Aceptar", Dialogs.ERROR);
    }
}
