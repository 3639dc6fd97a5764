package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.Field;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.Test;

import bd4.jdbc.XDriver;

/**
 * The menu permissions window (FRM_MENPERMISOS) on a company year: a profile saved in it keeps
 * the menu codes ticked in its tree as its lines, and saving it again replaces them; the users
 * window gives it to a user, whose menus of the year then show only its programs.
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
	// The users window of the main database offers the profile and gives it to a user, who opens the year without the clients' window.
	assertEquals(List.of("3,Mostrador"), CompanyCreationTest.rows(CompanyCreationTest.main, "SELECT CODIGO,NOMBRE FROM MENPERMISOS"));
	if (!GraphicsEnvironment.isHeadless()) userWithTheProfileSeesItsPrograms();
	// Ticked again and saved, the profile's lines are replaced by the whole menu.
	toggle(window.menuPanel, "FRM_CLIENTES");
	form.save();
	assertEquals(installer.getCodes().size(), CompanyCreationTest.rows(main, lines).size());
	main.close();
	CompanyCreationTest.main.close();
    }

    /** LUIS, given profile 3 in the users window and access to the years, logs in to the desktop and opens the year of company 1. */
    private static void userWithTheProfileSeesItsPrograms() throws Exception {
	Connection main = CompanyCreationTest.main;
	XDriver.addProcedure("USER_ADMIN", UserAccessAdmin.class);
	UserForm user = ((UsersWindow) new ReleaseMenuCatalog().create("FRM_USUARIOS", TreasuryJobsTest.context(main))).usersGrid;
	user.newRecord();
	user.login.setObject("LUIS");
	user.password.setObject("luis");
	Field profile = UserForm.class.getDeclaredField("menuField");
	profile.setAccessible(true);
	((TextField) profile.get(user)).setObject(3);
	user.save();
	try (PreparedStatement ps = main.prepareStatement("CALL USER_ADMIN (?,?)")) {
	    ps.setObject(1, "GRANT");
	    ps.setObject(2, "LUIS");
	    ps.executeQuery().close();
	}
	main.commit();
	EmpresaMenu menu = DesktopStartTest.onEdt(() -> new EmpresaMenu("1", "MENPERM", "", "GEST_CREAR_EMPRESA", "GEST_CREAR_EJERCICIO"));
	try {
	    DesktopStartTest.login("LUIS", "luis");
	    for (int i = 0; i < 400 && DesktopStartTest.onEdt(() -> menu.getJMenuBar() == null || menu.getJMenuBar().getMenuCount() < 2); i++)
		Thread.sleep(50);
	    List<String> codes = DesktopStartTest.onEdt(() -> {
		List<String> all = new ArrayList<>();
		for (int i = 0; i < menu.getJMenuBar().getMenuCount(); i++)
		    for (int j = 0; j < menu.getJMenuBar().getMenu(i).getItemCount(); j++)
			if (menu.getJMenuBar().getMenu(i).getItem(j) != null) all.add(menu.getJMenuBar().getMenu(i).getItem(j).getActionCommand());
		return all;
	    });
	    assertTrue(codes.contains("FRM_PRESUPUESTOS"), codes.toString());
	    assertFalse(codes.contains("FRM_CLIENTES"), codes.toString());
	} finally {
	    EventQueue.invokeAndWait(() -> {
		for (Window w : Window.getWindows()) w.dispose();
	    });
	}
    }

    /** A profile of the code and name saved in the menu permissions window of the year, with every menu ticked. */
    static void saveProfile(Connection year, int code, String name) throws Exception {
	XDriver.addProcedure("FRM_MENPERMISOS", MenuPermissionEditor.class);
	MenuPermissionsDialog window = DesktopStartTest.onEdt(() -> (MenuPermissionsDialog) new ReleaseMenuCatalog()
		.create("FRM_MENPERMISOS", TreasuryJobsTest.context(year), new DefaultInstaller()));
	BaseForm form = window.currentForm();
	form.newRecord();
	form.getRow().set("CODIGO", code);
	form.getRow().set("NOMBRE", name);
	form.save();
	year.commit();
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
