/*
 * Resizable frame for editing menu permissions. It builds a MenuPermissionPanel with the
 * installer, attaches a MenuPermissionsForm, offers a table descriptor for MENPERMISOS, and makes
 * its minimum height equal its minimum width.
 */
package app.sales;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.UIManager;

public class MenuPermissionsDialog extends BaseFrame {
    MenuPermissionPanel menuPanel;

    static final Color selectionColor = (Color) UIManager.get("TextField.selectionBackground");

    public MenuPermissionsDialog(AppContext2 context, DatabaseInstaller installer) {
        super(context);
        setResizable(true);
        this.menuPanel = new MenuPermissionPanel(this, installer);
        new MenuPermissionsForm(this);
    }

    public static TableDefinition createPermissionsDescriptor(AppContext2 context) {
        return new TableDefinition(context, "Permisos de men\u00fas", "MENPERMISOS", 6, 40);
    }

    @Override
    public Dimension getMinimumSize() {
        Dimension dimension = new Dimension(super.getMinimumSize());
        // The height becomes the width, so a 300x200 minimum becomes 300x300.
        dimension.height = dimension.width;
        return dimension;
    }
}
