package app.sales;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The program's message boxes: a message with one button, a yes/no question and a choice among
 * several answers, each with the caption of its buttons and a message type.
 */
public final class Dialogs {

    public static final int QUESTION = JOptionPane.QUESTION_MESSAGE, WARNING = JOptionPane.WARNING_MESSAGE,
	    INFORMATION = JOptionPane.INFORMATION_MESSAGE, ERROR = JOptionPane.ERROR_MESSAGE,
	    MESSAGE = JOptionPane.PLAIN_MESSAGE;

    private Dialogs() {
    }

    /** Shows a message with one button. */
    public static void showMessage(Object owner, String title, String message, String button, int type) {
	JOptionPane.showOptionDialog(parent(owner), message, title, JOptionPane.DEFAULT_OPTION, type, null,
		new Object[] { button }, button);
    }

    /** Shows the message once the current event has been handled. */
    public static void showLater(Object owner, String title, String message, String button, int type) {
	SwingUtilities.invokeLater(() -> showMessage(owner, title, message, button, type));
    }

    /** Asks a question; true when the first answer (yes) is chosen. */
    public static boolean confirm(Object owner, String title, String message, String yes, String no, int type) {
	return yes.equals(choose(owner, title, message, new String[] { yes, no }, type));
    }

    /** Offers the answers as buttons; returns the one chosen, or null when the box is closed. */
    public static String choose(Object owner, String title, String message, String[] answers, int type) {
	int i = JOptionPane.showOptionDialog(parent(owner), message, title, JOptionPane.DEFAULT_OPTION, type, null,
		answers, answers[0]);
	return i < 0 ? null : answers[i];
    }

    private static Component parent(Object owner) {
	return owner instanceof Component c ? c : null;
    }
}
