package app.sales;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

import lib.util.Callback;
import lib.util.Errors;

/**
 * Helpers of the windows: the fonts and colours they share, moving the focus (now, later, or on
 * Enter to the next field), and the look of the screen (native look, compact screens).
 */
public final class UiUtil {

    private static final Font BASE = UIManager.getFont("Label.font") != null ? UIManager.getFont("Label.font")
	    : new Font(Font.SANS_SERIF, Font.PLAIN, 12);

    public static final Font BASE_FONT = BASE, LABEL_FONT = BASE, FIELD_FONT = BASE,
	    BOLD_FONT = BASE.deriveFont(Font.BOLD), BUTTON_FONT = BASE.deriveFont(Font.BOLD),
	    TOTAL_FONT = BASE.deriveFont(Font.BOLD), MESSAGE_FONT = BASE.deriveFont(BASE.getSize2D() + 1),
	    TITLE_FONT = BASE.deriveFont(Font.BOLD, BASE.getSize2D() + 4),
	    LARGE_FONT = BASE.deriveFont(Font.BOLD, BASE.getSize2D() * 2);

    public static final Color INK_COLOR = new Color(0, 0, 128), ALERT_COLOR = new Color(204, 0, 0),
	    WARNING_COLOR = new Color(204, 102, 0), NEGATIVE_COLOR = Color.red, HIGHLIGHT = new Color(255, 255, 204),
	    BORDER_COLOR = Color.gray, LINE_COLOR = Color.gray, LIGHT_LINE_COLOR = Color.lightGray,
	    DARK_BACKGROUND = new Color(64, 64, 64);

    public static final Border CELL_BORDER = new EmptyBorder(0, 2, 0, 2);
    public static final EmptyBorder BORDER_SAMPLE = new EmptyBorder(2, 2, 2, 2);
    /** The width, in characters, of the empty column that sets a table's groups of columns apart. */
    public static final int SEPARATOR = 1;

    private UiUtil() {
    }

    public static Font font(int style, int size) {
	return BASE.deriveFont(style, size);
    }

    // ---- focus

    /** Puts the focus on the field (its text selected); the tabs that hold it are selected first, so that it can take it,
     * unless the focus is leaving a field that a click on another tab has just hidden: that tab stays and takes the focus. */
    public static void requestFocus(JComponent field) {
	if (field == null) return;
	Component child = field, owner = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
	for (Container p = owner == null || owner.isShowing() ? field.getParent() : null; p != null; child = p, p = p.getParent())
	    if (p instanceof JTabbedPane tabs && tabs.indexOfComponent(child) >= 0) tabs.setSelectedComponent(child);
	field.requestFocusInWindow();
	if (field instanceof JTextComponent t) t.selectAll();
    }

    /** Before a focus request from code: the field that has the focus loses it first (its edit ends). */
    public static void prepareFocus() {
	java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
    }

    /** Ends the pending input of the input method of the focused field, so that a scan is not composed with what it holds. */
    public static void resetInput() {
	Component owner = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
	if (owner != null && owner.getInputContext() != null) owner.getInputContext().endComposition();
    }

    /** Puts the focus on the field after the given delay in tenths of a second. */
    public static void focusLater(int delay, JComponent field) {
	runLater(delay, () -> requestFocus(field));
    }

    /** Runs the work on the event thread after the given delay in tenths of a second. */
    public static void runLater(int delay, Runnable work) {
	Timer timer = new Timer(delay * 100, e -> work.run());
	timer.setRepeats(false);
	timer.start();
    }

    /** Enter in the field moves the focus to the first enabled one of the next fields. */
    public static void setNextFocus(JComponent field, JComponent... next) {
	field.addKeyListener(new KeyAdapter() {
	    @Override
	    public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() != KeyEvent.VK_ENTER) return;
		for (JComponent c : next)
		    if (c.isEnabled() && c.isShowing()) {
			e.consume();
			requestFocus(c);
			return;
		    }
	    }
	});
    }

    /** Puts the field back in the focus order of its window. */
    public static void includeInFocus(JComponent field) {
	field.setFocusable(true);
    }

    /** Leaves the field out of the focus order of its window. */
    public static void excludeFromFocus(JComponent field) {
	field.setFocusable(false);
    }

    /** Enter in each field moves the focus to the following one. */
    public static void linkFields(JComponent... fields) {
	for (int i = 0; i < fields.length - 1; i++) setNextFocus(fields[i], fields[i + 1]);
    }

    /** Brings the component into view: the tabs that hold it are selected, then it gets the focus. */
    public static void showComponent(JComponent component) {
	requestFocus(component);
    }

    /** Ends the typing in the field: what it does when the focus leaves it (its checks and change actions) is done now. */
    public static void commitEdit(JComponent field) {
	for (java.awt.event.FocusListener l : field.getFocusListeners()) l.focusLost(new java.awt.event.FocusEvent(field, java.awt.event.FocusEvent.FOCUS_LOST));
    }

    /** Adds the components to the container. */
    public static void addAll(Container container, JComponent[] components) {
	for (JComponent c : components) container.add(c);
    }

    /** Lays out and paints the component again, after its value or state has changed. */
    public static void refresh(JComponent component) {
	component.revalidate();
	component.repaint();
    }

    /** Runs an action of a field; its errors go to the caller. */
    public static void runAction(Component source, Callback action) throws Exception {
	action.run();
    }

    public static void showError(Component source, Throwable error) {
	Dialogs.showMessage(source, "Error", Errors.describe(error), "Aceptar", Dialogs.ERROR);
    }

    /** The text of the field can be read but not changed. */
    public static void lock(JTextComponent field) {
	field.setEditable(false);
    }

    public static void unlock(JTextComponent field) {
	field.setEditable(true);
    }

    // ---- the look of the screen

    public static boolean isNativeLook() {
	return UIManager.getLookAndFeel().isNativeLookAndFeel();
    }

    /** A small screen: less than 768 pixels high. */
    public static boolean isCompactMode() {
	return !GraphicsEnvironment.isHeadless() && Toolkit.getDefaultToolkit().getScreenSize().height < 768;
    }

    /** A large screen: 900 pixels high or more. */
    public static boolean isWideSpacing() {
	return !GraphicsEnvironment.isHeadless() && Toolkit.getDefaultToolkit().getScreenSize().height >= 900;
    }

    public static boolean useNarrowMargins() {
	return isNativeLook();
    }

    public static boolean useWideMargins() {
	return isWideSpacing();
    }

}
