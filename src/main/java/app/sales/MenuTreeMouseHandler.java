package app.sales;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.tree.TreePath;

/**
 * A click on the check box of a row of the menu tree ticks or clears it (a group, all its menus).
 */
class MenuTreeMouseHandler extends MouseAdapter {

    final MenuPermissionPanel panel;

    MenuTreeMouseHandler(MenuPermissionPanel panel, MenuPermissionsDialog owner) {
	this.panel = panel;
    }

    @Override
    public void mousePressed(MouseEvent e) {
	TreePath path = panel.tree.getPathForLocation(e.getX(), e.getY());
	if (path == null) return;
	Rectangle row = panel.tree.getPathBounds(path);
	panel.tree.setSelectionPath(path);
	// Painting the row records it as the selected one, with its check box.
	panel.tree.paintImmediately(row);
	if (panel.selectedLabel != null && e.getX() < row.x + panel.selectedLabel.getPreferredSize().width)
	    panel.toggleSelected();
    }
}
