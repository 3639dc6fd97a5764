package app.sales;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintStream;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import lib.util.Callback;
import lib.util.Errors;
import lib.util.ValueSource;

/**
 * A dialog of the program over the main window: it opens centred on its owner, Escape or the
 * window's close box cancel it (onClose), and Enter presses the first button of its tool bar.
 */
public class BaseDialog2 extends JDialog {

    private JToolBar toolBar;

    public BaseDialog2(AppContext2 owner, String title, boolean modal) {
	super(owner instanceof Frame f ? f : null, title, modal);
	init();
    }

    public BaseDialog2(Frame owner, String title, boolean modal) {
	super(owner, title, modal);
	init();
    }

    /** A modal dialog over another window. */
    public BaseDialog2(Window owner, String title) {
	super(owner, title, ModalityType.APPLICATION_MODAL);
	init();
    }

    private void init() {
	setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	addWindowListener(new WindowAdapter() {
	    @Override
	    public void windowClosing(WindowEvent e) {
		onClose();
	    }
	});
	getRootPane().registerKeyboardAction(e -> onClose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
		JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /** The header of the dialog (its tool bar panel): Escape there cancels too. */
    public void installHeader(JComponent header) {
	header.registerKeyboardAction(e -> onClose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
		JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /** The tool bar of the dialog; Enter presses its first button. */
    public void setToolBar(JToolBar toolBar) {
	this.toolBar = toolBar;
	getRootPane().registerKeyboardAction(e -> {
	    for (Component c : this.toolBar.getComponents())
		if (c instanceof AbstractButton b) {
		    if (b.isEnabled()) b.doClick();
		    return;
		}
	}, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    public JToolBar getToolBar() {
	return toolBar;
    }

    private boolean reusable, centered = true;

    /** Shows the dialog, centred on its owner unless told otherwise (a modal one returns when it is closed). */
    public void open() {
	onShow();
	if (!isDisplayable()) pack();
	if (centered) setLocationRelativeTo(getOwner());
	setVisible(true);
    }

    /** Whether the dialog opens centred on its owner; otherwise it opens where it was last placed. */
    public void setCentered(boolean centered) {
	this.centered = centered;
    }

    /** Hook: the dialog is about to be shown; a dialog fills its lists here. */
    public void onShow() {
    }

    public void closeDialog() {
	setVisible(false);
	if (!reusable) dispose();
    }

    /** Whether closing keeps the dialog, with its values, to show it again. */
    public void setReusable(boolean reusable) {
	this.reusable = reusable;
    }

    /** Hook: the user cancels the dialog (Escape or the close box). */
    public void onClose() {
	if (onCancel()) closeDialog();
    }

    /** Hook: whether a cancel closes the dialog; a dialog may take it back a step instead. */
    public boolean onCancel() {
	return true;
    }

    /** The value a field starts with. */
    public void setDefaultValue(ValueSource field, Object value) {
	field.setObject(value instanceof ValueSource s ? s.getObject() : value);
    }

    /** Runs a piece of work with the busy cursor; an error is reported, not thrown. */
    public void runTask(Callback task) {
	Cursor cursor = getCursor();
	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	try {
	    task.run();
	} catch (Exception e) {
	    handleError(e);
	} finally {
	    setCursor(cursor);
	}
    }

    public void handleError(Throwable error) {
	error.printStackTrace(getErrorStream());
	Dialogs.showMessage(this, getTitle(), Errors.describe(error), "Aceptar", Dialogs.ERROR);
    }

    public PrintStream getErrorStream() {
	return System.err;
    }

    /** Shows a line of status; a plain dialog has no status bar. */
    public void showStatus(String message) {
    }
}
