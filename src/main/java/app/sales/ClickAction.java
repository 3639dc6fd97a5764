package app.sales;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;

/** The action of a shortcut key that presses the button it is registered on. */
final class ClickAction extends AbstractAction {

    private ClickAction() {
    }

    static Action create() {
	return new ClickAction();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
	if (e.getSource() instanceof AbstractButton b && b.isEnabled()) b.doClick();
    }
}
