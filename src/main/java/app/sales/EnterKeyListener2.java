/*
 * Moves keyboard focus when Enter is pressed on one of a frame's components. On an unconsumed
 * Enter with no modifiers, focus goes to the last enabled component listed before this one. If
 * there is no such component, the event is consumed and the owning frame's accept() runs.
 */
package app.sales;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

class EnterKeyListener2 extends KeyAdapter {

	final JobFrame owner;
	final JComponent[] components;
	final JComponent component;

	EnterKeyListener2(JobFrame owner, JComponent[] components, JComponent component) {
		this.owner = owner;
		this.components = components;
		this.component = component;
	}

	@Override
	public void keyPressed(KeyEvent event) {
		// Ends as the closest enabled component that precedes component in the array. It stays
		// null when component comes first or every earlier entry is disabled. If component is
		// missing from the array, it ends as the last enabled entry.
		JComponent first = null;
		for (JComponent second : components) {
			if (second == component)
				break;
			if (second.isEnabled())
				first = second;
		}
		if (!event.isConsumed() && event.getModifiersEx() == 0)
			if (event.getKeyCode() == KeyEvent.VK_ENTER)
				if (first != null)
					UiUtil.requestFocus(first);
				else {
					event.consume();
					owner.accept();
				}
	}
}
