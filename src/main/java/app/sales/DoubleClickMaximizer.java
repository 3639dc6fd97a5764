/*
 * A double click resizes the display to the full bounds of the screen it is on.
 */
package app.sales;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DoubleClickMaximizer extends MouseAdapter {
	DoubleClickMaximizer(CustomerDisplay owner) {
		this.owner = owner;
	}

	final CustomerDisplay	owner;

	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.getClickCount() == 2)
			this.owner.setBounds(this.owner.getGraphicsConfiguration().getBounds());
	}

}
