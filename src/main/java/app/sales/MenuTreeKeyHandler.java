package app.sales;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * The space bar ticks or clears the selected row of the menu tree.
 */
class MenuTreeKeyHandler extends KeyAdapter {

    final MenuPermissionPanel panel;

    MenuTreeKeyHandler(MenuPermissionPanel panel, MenuPermissionsDialog owner) {
	this.panel = panel;
    }

    @Override
    public void keyPressed(KeyEvent e) {
	if (e.getKeyCode() == KeyEvent.VK_SPACE) {
	    panel.toggleSelected();
	    e.consume();
	}
    }
}
