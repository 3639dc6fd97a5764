package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.LDriver;
import bd4.jdbc.XDriver;
import lib.util.XDate;

/**
 * The main window opened on a company year (run under Xvfb): every item of its menus opens its
 * window, process or report without an error (the programs that are not built are left out).
 */
class MenuWindowsTest {

    /** False when the catalog names a class for the code that is not built. */
    private static boolean built(MenuCatalog catalog, String code) {
	for (String c : new String[] { code, "FRM_" + code })
	    try {
		catalog.getProgram(c);
	    } catch (ClassNotFoundException | LinkageError e) {
		return false;
	    }
	return true;
    }

    /** A new data folder with the main database, company 1 and its first year, as the company menu creates them. */
    static void companyWithFirstYear(String database) throws Exception {
	File data = Files.createTempDirectory("bd4" + database.toLowerCase()).toFile();
	System.setProperty("security.data", data.getPath());
	new File(data, database + "/wal").mkdirs();
	new LDriver();
	XDriver.addProcedure("GEST_CREAR_EMPRESA", QuoteLineSource.class);
	XDriver.addProcedure("GET_EMPRESA", GetCompanyProcedure.class);
	XDriver.addProcedure("MULTI_INSERT", InsertBatch.class);
	XDriver.addProcedure("NIC_CREAR_CUENTAS_RAIZ", RootAccountsCreator.class);
	XDriver.addProcedure("NIC_CREAR_BALANCES", BalanceLayoutsCreator.class);
	XDriver.addProcedure("NIC_CREAR_RATIOS", RatiosCreator.class);
	try (Connection main = new EngineConnection("jdbc:bd4://" + database, "DBA", "SQL"); Statement st = main.createStatement()) {
	    main.setAutoCommit(false);
	    BaseMenu.createTables(main, "/apl/gest/prog/principal.sql");
	    st.executeUpdate("INSERT INTO EMPRESAS (CODIGO,NOMBRE) VALUES (1,'Ferretería Ejemplo')");
	    try (PreparedStatement ps = main.prepareStatement("CALL GEST_CREAR_EMPRESA (?,?,?,?,?)")) {
		Object[] values = { 1, 8, new XDate(20260101), new XDate(20261231), null };
		for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
		ps.executeQuery().close();
	    }
	    main.commit();
	}
    }

    @Test
    void everyBuiltProgramOfTheMenusOpens() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	companyWithFirstYear("GESTMENU");
	List<String> errors = new ArrayList<>();
	EmpresaMenu menu = DesktopStartTest.onEdt(() -> new EmpresaMenu("1", "GESTMENU", "", "GEST_CREAR_EMPRESA", "GEST_CREAR_EJERCICIO") {
	    @Override
	    public void handleError(Throwable error) {
		errors.add(String.valueOf(error));
	    }
	});
	try {
	    DesktopStartTest.login("DBA", "SQL");
	    for (int i = 0; i < 400 && DesktopStartTest.onEdt(() -> menu.getJMenuBar() == null || menu.getJMenuBar().getMenuCount() < 2); i++)
		Thread.sleep(50);
	    assertEquals("GESTMENU_2026_1", menu.getDatabase());
	    List<String> codes = DesktopStartTest.onEdt(() -> {
		List<String> all = new ArrayList<>();
		JMenuBar bar = menu.getJMenuBar();
		// The menus of the year first: the items of the company menu close the year.
		for (int i = 1; i <= bar.getMenuCount(); i++) {
		    JMenu m = bar.getMenu(i % bar.getMenuCount());
		    for (int j = 0; j < m.getItemCount(); j++)
			if (m.getItem(j) != null && !"Salir".equals(m.getItem(j).getText())) all.add(m.getItem(j).getActionCommand());
		}
		return all;
	    });
	    List<String> opened = new ArrayList<>();
	    for (String code : codes) {
		if (!built(menu.createCatalog(), code)) continue;
		AtomicBoolean done = new AtomicBoolean();
		EventQueue.invokeLater(() -> {
		    try {
			menu.openProgram(code);
		    } catch (Throwable e) {
			errors.add(code + ": " + e);
		    } finally {
			done.set(true);
		    }
		});
		// A program that asks for its options in a dialog: the dialog is closed.
		for (int i = 0; i < 200 && !done.get(); i++) {
		    Thread.sleep(50);
		    EventQueue.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) if (w.isShowing() && w instanceof JDialog) w.dispose();
		    });
		}
		assertTrue(done.get(), code);
		// Each report opens its own program, not the process of the same name (INF_NOTASCOBRAR...).
		if (code.startsWith("INF_") && !menu.createCatalog().getProgram(code).isInstance(menu.getWindow(code.substring(4))))
		    errors.add(code + " opens " + menu.getWindow(code.substring(4)));
		EventQueue.invokeAndWait(() -> {
		    for (Window w : Window.getWindows()) if (w instanceof JDialog) w.dispose();
		    // The till stays open, as the processes of the TPV menu (PRO_NOTASCOBRAR) take its till and day.
		    for (JInternalFrame f : ((JDesktopPane) menu.getContentPane().getComponent(0)).getAllFrames()) if (!(f instanceof PosWindow)) f.dispose();
		});
		opened.add(code);
	    }
	    assertEquals(List.of(), errors);
	    assertTrue(opened.size() > 10, String.valueOf(opened));
	} finally {
	    EventQueue.invokeAndWait(() -> {
		for (Window w : Window.getWindows()) w.dispose();
	    });
	    if (menu.getConnection() != null) menu.getConnection().close();
	}
    }
}
