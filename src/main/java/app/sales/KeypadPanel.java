/*
 * Turns on-screen key presses into edits of whichever text component has focus in the panel's
 * window. Character keys go through insertText, which filters them by field type. Backspace edits
 * the text directly, while enter and escape are sent to the focus owner as synthetic key presses.
 */
package app.sales;

import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class KeypadPanel extends JPanel {
	/**
	 * Vertical gap between rows: 0 in compact mode and 1 otherwise, computed once when the class
	 * loads.
	 */
	protected static final int rowOffset = UiUtil.isCompactMode() ? 0 : 1;

/*
**		--- constructor ---
*/

	public KeypadPanel(LayoutManager owner) {
		super(owner);
	}

/*
**		--- commons ---
*/

	protected void onButtonAction(ActionEvent event) {
		// The label is trimmed, so a padded label such as " , " inserts a single character.
		insertText(((KeypadButton) event.getSource()).getText().trim());
	}

	protected void insertText(String text) {
		JTextComponent owner = getFocusedTextComponent();
		// Only single characters are inserted; with no focused text component, or with a longer
		// label, nothing happens.
		if (owner == null || text.length() != 1)
			return;
		// Lookup fields take digits and "-", decimal fields also take ",", and other text
		// components take any character.
		if (owner instanceof LookupField
				&& !Character.isDigit(text.charAt(0))
				&& !"-".equals(text)) {
			return;
		}
		if (owner instanceof DecimalField
				&& !Character.isDigit(text.charAt(0))
				&& !",".equals(text)
				&& !"-".equals(text)) {
			return;
		}
		// A minus is also refused when the lookup field disallows negatives or the decimal field
		// is unsigned.
		if ("-".equals(text)
				&& (owner instanceof LookupField
						&& !((LookupField) owner).allowsNegative()
					|| (owner instanceof DecimalField
						&& !((DecimalField) owner).isSigned()))) {
			return;
		}
		String current = owner.getText();
		// When the whole text is selected it is replaced. Otherwise the character goes in at the
		// caret and any partial selection stays, so "12" with the caret at 1 plus "5" gives "152"
		// with the caret at 2.
		if (current.equals(owner.getSelectedText())) {
			owner.setText(text);
			owner.setCaretPosition(text.length());
		} else {
			int position = owner.getCaretPosition();
			owner.setText(current.substring(0, position) + text
				+ current.substring(position));
			owner.setCaretPosition(position + 1);
		}
	}

	protected void onEnter(ActionEvent event) {
		// The key press goes to the window's focus owner, whatever its type, so that component's
		// own Enter handling runs.
		Component owner = SwingUtilities
			.windowForComponent(this).getFocusOwner();
		if (owner != null) {
			owner.dispatchEvent(new KeyEvent(owner, KeyEvent.KEY_PRESSED,
				System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
		}
	}

	protected void onBackspace(ActionEvent event) {
		JTextComponent owner = getFocusedTextComponent();
		if (owner == null)
			return;
		String text = owner.getText();
		// A fully selected text is cleared. Otherwise the character before the caret is removed,
		// so "152" with the caret at 2 becomes "12" with the caret at 1; with the caret at 0
		// nothing changes.
		if (text.equals(owner.getSelectedText())) {
			owner.setText("");
		} else if (text.length() > 0) {
			int position = owner.getCaretPosition();
			if (position > 0) {
				owner.setText(text.substring(0, position - 1)
					+ text.substring(position));
				owner.setCaretPosition(position - 1);
			}
		}
	}

	protected void onEscape(ActionEvent event) {
		Component owner = SwingUtilities
			.windowForComponent(this).getFocusOwner();
		if (owner != null) {
			owner.dispatchEvent(new KeyEvent(owner, KeyEvent.KEY_PRESSED,
				System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
		}
	}

	private JTextComponent getFocusedTextComponent() {
		Component owner = SwingUtilities
			.windowForComponent(this).getFocusOwner();
		return owner instanceof JTextComponent ? (JTextComponent) owner : null;
	}

}
