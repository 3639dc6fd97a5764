package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.Test;

import bd4.jdbc.XDriver;

/**
 * The menu permissions window (FRM_MENPERMISOS) on a company year: a profile saved in it keeps
 * the menu codes ticked in its tree as its lines, and saving it again replaces them.
 */
class MenuPermissionsTest {

    @Test
    void aSavedProfileKeepsTheMenusTickedInItsTree() throws Exception {
	// As ProcedureRegistry2 registers it.
	XDriver.addProcedure("FRM_MENPERMISOS", MenuPermissionEditor.class);
	Connection main = CompanyCreationTest.year("MENPERM");
	main.setAutoCommit(false);
	DefaultInstaller installer = new DefaultInstaller();
	List<String> menus = CompanyCreationTest.rows(main, "SELECT CODIGO FROM MENUS").stream().map(String::trim).toList();
	// The menu codes, as the 8.6.9 upgrade keeps them in MENUS.
	try (PreparedStatement ps = main.prepareStatement("INSERT INTO MENUS (CODIGO) VALUES (?)")) {
	    for (String code : installer.getCodes()) if (!menus.contains(code)) {
		ps.setObject(1, code);
		ps.executeUpdate();
	    }
	}
	main.commit();
	MenuPermissionsDialog window = DesktopStartTest.onEdt(() -> (MenuPermissionsDialog) new ReleaseMenuCatalog()
		.create("FRM_MENPERMISOS", TreasuryJobsTest.context(main), installer));
	BaseForm form = window.currentForm();
	// A new profile starts with every menu ticked; the clients' window is unticked.
	form.newRecord();
	form.getRow().set("CODIGO", 3);
	form.getRow().set("NOMBRE", "Mostrador");
	toggle(window.menuPanel, "FRM_CLIENTES");
	form.save();
	assertEquals(List.of("3,Mostrador"), CompanyCreationTest.rows(main, "SELECT CODIGO,NOMBRE FROM MENPERMISOS"));
	String lines = "SELECT MENU FROM MENLINEAS WHERE MENPERMISO=3";
	assertEquals(installer.getCodes().size() - 1, CompanyCreationTest.rows(main, lines).size());
	assertEquals(List.of(), CompanyCreationTest.rows(main, lines + " AND MENU='FRM_CLIENTES'"));
	// Ticked again and saved, the profile's lines are replaced by the whole menu.
	toggle(window.menuPanel, "FRM_CLIENTES");
	form.save();
	assertEquals(installer.getCodes().size(), CompanyCreationTest.rows(main, lines).size());
	main.close();
	CompanyCreationTest.main.close();
    }

    /** Ticks or unticks the entry of the code, as a click on its row of the tree does. */
    private static void toggle(MenuPermissionPanel panel, String code) {
	TreeEntry entry = find(panel.tree.getModel(), panel.tree.getModel().getRoot(), code);
	// The row painted as selected is the one the click acts on.
	panel.tree.getCellRenderer().getTreeCellRendererComponent(panel.tree, entry, true, false, true, 0, true);
	panel.toggleSelected();
    }

    private static TreeEntry find(TreeModel model, Object node, String code) {
	if (node instanceof TreeEntry entry && code.equals(entry.getName())) return entry;
	for (int i = 0; i < model.getChildCount(node); i++)
	    if (find(model, model.getChild(node, i), code) instanceof TreeEntry found) return found;
	return null;
    }
}
