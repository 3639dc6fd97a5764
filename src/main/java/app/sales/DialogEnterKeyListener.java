/*
 * An unconsumed Enter key pressed without modifiers clicks the dialog's accept button, and the
 * event is consumed so no later listener handles it.
 */
package app.sales;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class DialogEnterKeyListener extends KeyAdapter
{
	final DataDialog dialog;

	DialogEnterKeyListener(DataDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void keyPressed(KeyEvent e)
	{
		if(!e.isConsumed() && e.getModifiersEx() == 0 && e.getKeyCode() == KeyEvent.VK_ENTER)
		{
			e.consume();
			dialog.pressAccept();
		}
	}
}
