/*
 * Builds a keypad button from a label or an icon. Labelled buttons get the shared button font,
 * plus a margin in compact mode or a padded compound border otherwise.
 */
package app.sales;

import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class KeypadButton extends ToolButton2 {
	private static final Border buttonBorder = new CompoundBorder(outerBorder,
		new CompoundBorder(innerBorder, new EmptyBorder(9, 20, 8, 20)));

/*
**		--- constructor ---
*/

	protected KeypadButton(String label) {
		super(padLabel(label));
		setFont(UiUtil.BUTTON_FONT);
		if (UiUtil.isCompactMode()) {
			setMargin(new Insets(6, 0, 6, 0));
		} else {
			setBorder(buttonBorder);
		}
	}

	protected KeypadButton(ImageIcon icon) {
		super(icon);
	}

	/**
	 * Only "." and "," get a space on each side, so "," becomes " , "; KeypadPanel trims the text
	 * back before inserting it.
	 */
	private static String padLabel(String label) {
		return ".".equals(label) || ",".equals(label)
			? " " + label + " " : label;
	}

}
