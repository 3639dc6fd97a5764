package app.sales;

import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Helpers of the tool bar buttons: the action of a button, its shortcut key, and the tool tip that
 * names both ("Buscar    F3").
 */
public final class UiUtils {

    private UiUtils() {
    }

    /** The button runs the listener; its tool tip is the text of the action. */
    public static void setAction(AbstractButton button, String text, ActionListener listener) {
	button.setToolTipText(text);
	button.addActionListener(listener);
    }

    /** The button gets its tool tip and the shortcut Alt+key, shown after the text. */
    public static void configureButton(AbstractButton button, String text, int key, String keyText) {
	String tip = text + "    Alt+" + keyText;
	button.setToolTipText(tip);
	button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(key, InputEvent.ALT_DOWN_MASK),
		tip);
	button.getActionMap().put(tip, ClickAction.create());
    }

    public static KeyStroke searchKeyStroke() {
	return KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0);
    }

    public static String searchToolTip(String text) {
	return text + "    F3";
    }

    public static KeyStroke clearKeyStroke() {
	return KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);
    }

    public static String clearToolTip(String text) {
	return text + "    F5";
    }
}
