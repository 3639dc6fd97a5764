package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import lib.util.Callback;

/**
 * The start of the desktop program on an empty data folder (run under Xvfb): the login refuses a
 * wrong password, the first DBA login creates the main database and opens the main window, and a
 * company and its first year created from the company menu open at the next start.
 */
class DesktopStartTest {

    @Test
    void firstLoginCreatesTheMainDatabase() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	File data = Files.createTempDirectory("bd4start").toFile();
	System.setProperty("security.data", data.getPath());
	EmpresaMenu menu = onEdt(() -> new EmpresaMenu(null, "GESTION", "", "GEST_CREAR_EMPRESA", "GEST_CREAR_EJERCICIO"));
	try {
	    login("dba", "WRONG");
	    JOptionPane refused = find(JOptionPane.class);
	    assertTrue(String.valueOf(refused.getMessage()).contains("Acceso denegado"), String.valueOf(refused.getMessage()));
	    EventQueue.invokeAndWait(() -> SwingUtilities.getWindowAncestor(refused).dispose());
	    assertFalse(menu.isVisible());

	    login("dba", "SQL");
	    for (int i = 0; i < 200 && !menu.isVisible(); i++) Thread.sleep(50);
	    assertTrue(menu.isVisible(), () -> String.valueOf(onEdtQuietly(() -> shown(JOptionPane.class))));
	    EventQueue.invokeAndWait(() -> { });
	    assertTrue(onEdt(() -> BaseMenu.hasTable(menu.getConnection(), "EMPRESAS")));
	    assertTrue(new File(data, "GESTION").isDirectory());
	    assertEquals("Empresa", onEdt(() -> menu.getJMenuBar().getMenu(0).getText()));
	    assertEquals("GESTION", menu.getDatabase());
	} finally {
	    EventQueue.invokeAndWait(() -> {
		for (Window w : Window.getWindows()) w.dispose();
	    });
	    if (menu.getConnection() != null) menu.getConnection().close();
	}
    }

    @Test
    void aWrongPasswordOverTheServerIsRefusedOnceAndTheLoginAsksAgain() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	System.setProperty(BaseMenu.SERVER_SETTING, "127.0.0.1:" + TestServer.get().getPort());
	EmpresaMenu menu;
	try {
	    menu = onEdt(() -> new EmpresaMenu(null, "GESTSRV", "", "GEST_CREAR_EMPRESA", "GEST_CREAR_EJERCICIO"));
	} finally {
	    System.clearProperty(BaseMenu.SERVER_SETTING);
	}
	try {
	    login("DBA", "WRONG");
	    JOptionPane refused = find(JOptionPane.class);
	    assertTrue(String.valueOf(refused.getMessage()).contains("Acceso denegado"), String.valueOf(refused.getMessage()));
	    EventQueue.invokeAndWait(() -> SwingUtilities.getWindowAncestor(refused).dispose());
	    // The login window again, with no other box; the right password opens the main window.
	    find(LoginDialog.class);
	    assertEquals(List.of(), onEdt(() -> shown(JOptionPane.class)));
	    login("DBA", "SQL");
	    for (int i = 0; i < 200 && !menu.isVisible(); i++) Thread.sleep(50);
	    assertTrue(menu.isVisible());
	} finally {
	    EventQueue.invokeAndWait(() -> {
		for (Window w : Window.getWindows()) w.dispose();
	    });
	}
    }

    @Test
    void aCompanysFirstYearIsCreatedFromTheMenuAndOpensAtTheNextLogin() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	File data = Files.createTempDirectory("bd4company").toFile();
	System.setProperty("security.data", data.getPath());
	EmpresaMenu menu = onEdt(() -> new EmpresaMenu(null, "GESTALTA", "", "GEST_CREAR_EMPRESA", "GEST_CREAR_EJERCICIO"));
	File created;
	try {
	    login("DBA", "SQL");
	    for (int i = 0; i < 200 && !menu.isVisible(); i++) Thread.sleep(50);
	    // The company, entered in the companies window of the company menu.
	    EventQueue.invokeLater(() -> {
		try {
		    menu.openProgram("EMPRESAS");
		} catch (Exception e) {
		    throw new IllegalStateException(e);
		}
	    });
	    CompanyModule companies = frame(menu, CompanyModule.class);
	    onEdt(() -> {
		companies.companyCode.setObject(1);
		companies.companyName.setObject("Ferreter\u00eda Ejemplo");
		companies.editor.save();
		return null;
	    });
	    // The item of the company menu, as the user picks it: the dialog asks the company and the dates.
	    EventQueue.invokeLater(() -> {
		try {
		    menu.openProgram("GEST_CREAR_EMPRESA");
		} catch (Exception e) {
		    throw new IllegalStateException(e);
		}
	    });
	    CompanyFilterDialog options = frame(menu, CompanyFilterDialog.class);
	    int year = onEdt(() -> {
		options.company.setObject(1);
		options.accept();
		return options.startDate.getDate().getAnyo();
	    });
	    created = new File(data, "GESTALTA_" + year + "_1");
	    for (int i = 0; i < 400 && !created.isDirectory(); i++) Thread.sleep(50);
	    assertTrue(created.isDirectory(), () -> String.valueOf(onEdtQuietly(() -> shown(JOptionPane.class))));
	} finally {
	    EventQueue.invokeAndWait(() -> {
		for (Window w : Window.getWindows()) w.dispose();
	    });
	}
	// The next start of the program opens the new year of the company.
	EmpresaMenu again = started("GESTALTA");
	try {
	    assertEquals(created.getName(), again.getDatabase());
	    assertTrue(onEdt(() -> again.getJMenuBar().getMenuCount()) > 1);
	} finally {
	    EventQueue.invokeAndWait(() -> {
		for (Window w : Window.getWindows()) w.dispose();
	    });
	}
    }

    @Test
    void aMenuItemWhoseProgramFailsToOpenShowsTheMessageAndTheProgramGoesOn() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	MenuWindowsTest.companyWithFirstYear("GESTFALLO");
	EmpresaMenu menu = started("GESTFALLO");
	try {
	    // The year's connection is lost; the customers' cards of the Ventas menu, as the user picks them.
	    menu.getConnection().close();
	    EventQueue.invokeLater(() -> {
		for (int i = 0; i < menu.getJMenuBar().getMenuCount(); i++)
		    for (Component c : menu.getJMenuBar().getMenu(i).getMenuComponents())
			if (c instanceof javax.swing.JMenuItem item && "INF_FICHASCLIENTES".equals(item.getActionCommand())) item.doClick();
	    });
	    JOptionPane shown = find(JOptionPane.class);
	    assertEquals("La conexi\u00f3n est\u00e1 cerrada.", shown.getMessage());
	    assertTrue(onEdt(menu::isShowing));
	} finally {
	    EventQueue.invokeAndWait(() -> {
		for (Window w : Window.getWindows()) w.dispose();
	    });
	}
    }

    /** The program started on the main database of the name, logged in as DBA: company 1's newest year open with its menus. */
    static EmpresaMenu started(String database) throws Exception {
	EmpresaMenu menu = onEdt(() -> new EmpresaMenu("1", database, "", "GEST_CREAR_EMPRESA", "GEST_CREAR_EJERCICIO"));
	login("DBA", "SQL");
	for (int i = 0; i < 400 && onEdt(() -> menu.getJMenuBar() == null || menu.getJMenuBar().getMenuCount() < 2); i++)
	    Thread.sleep(50);
	return menu;
    }

    /** Closes the program that started() started: its main window and its year's connection. */
    static void close(BaseMenu menu) throws Exception {
	EventQueue.invokeAndWait(menu::dispose);
	menu.getConnection().close();
    }

    /** Opens the program of the menu code in the main window, as its menu item does, and waits for its window of the type. */
    static <T> T open(BaseMenu menu, String code, Class<T> type) throws Exception {
	EventQueue.invokeLater(() -> {
	    try {
		menu.openProgram(code);
	    } catch (Exception e) {
		throw new IllegalStateException(e);
	    }
	});
	return frame(menu, type);
    }

    /** Waits for the window of the type among the internal frames of the main window. */
    static <T> T frame(BaseMenu menu, Class<T> type) throws Exception {
	for (int i = 0; i < 200; i++) {
	    T found = onEdt(() -> {
		for (JInternalFrame f : ((JDesktopPane) menu.getContentPane().getComponent(0)).getAllFrames())
		    if (type.isInstance(f)) return type.cast(f);
		return null;
	    });
	    if (found != null) return found;
	    Thread.sleep(50);
	}
	assertNotNull(null, "no " + type.getSimpleName() + " shown");
	return null;
    }

    /** Fills the login window that the program shows and accepts it. */
    static void login(String user, String password) throws Exception {
	LoginDialog dialog = find(LoginDialog.class);
	EventQueue.invokeAndWait(() -> {
	    List<TextField> texts = new ArrayList<>();
	    collect(dialog.getContentPane(), TextField.class, texts);
	    texts.get(0).setText(user);
	    List<PasswordField> passwords = new ArrayList<>();
	    collect(dialog.getContentPane(), PasswordField.class, passwords);
	    passwords.get(0).setText(password);
	});
	EventQueue.invokeLater(() -> dialog.acceptButton.doClick());
	for (int i = 0; i < 200 && dialog.isShowing(); i++) Thread.sleep(50);
    }

    private static <T> T onEdtQuietly(Callable<T> work) {
	try {
	    return onEdt(work);
	} catch (Exception e) {
	    return null;
	}
    }

    private static List<Object> shown(Class<JOptionPane> type) {
	List<JOptionPane> panes = new ArrayList<>();
	for (Window w : Window.getWindows()) if (w.isShowing() && w instanceof JDialog d) collect(d.getContentPane(), type, panes);
	List<Object> messages = new ArrayList<>();
	for (JOptionPane p : panes) messages.add(p.getMessage());
	return messages;
    }

    /** Waits for a showing component of the type, in any window. */
    static <T extends Component> T find(Class<T> type) throws Exception {
	for (int i = 0; i < 400; i++) {
	    T found = onEdt(() -> {
		List<T> all = new ArrayList<>();
		for (Window w : Window.getWindows())
		    if (w.isShowing()) {
			if (type.isInstance(w)) all.add(type.cast(w));
			if (w instanceof JDialog d) collect(d.getContentPane(), type, all);
		    }
		return all.isEmpty() ? null : all.get(0);
	    });
	    if (found != null) return found;
	    Thread.sleep(50);
	}
	assertNotNull(null, "no " + type.getSimpleName() + " shown");
	return null;
    }

    /** Opens a window's Menú as its button does (it waits for the user's choice) and presses its item: the Menú. */
    static PopupMenu chooseFromMenu(Callback showMenu, String item) throws Exception {
	EventQueue.invokeLater(() -> {
	    try {
		showMenu.run();
	    } catch (Exception e) {
		throw new AssertionError(e);
	    }
	});
	PopupMenu menu = find(PopupMenu.class);
	onEdt(() -> {
	    for (Component c : ((JComponent) menu.getContentPane().getComponent(0)).getComponents())
		if (c instanceof JButton b && b.getText().equals(item)) b.doClick();
	    return null;
	});
	return menu;
    }

    /** A new record of the card with its code and fiscal name, saved, as the user does in its window. */
    static void saved(BaseForm card, Object code, String name) throws Exception {
	onEdt(() -> {
	    card.newRecord();
	    card.getRow().set("CODIGO", code);
	    card.getRow().set("NOMBREF", name);
	    card.save();
	    return null;
	});
    }

    /** The value typed in the field, which the user then leaves: its change actions and lookups run. */
    static void type(javax.swing.text.JTextComponent field, Object value) {
	for (java.awt.event.FocusListener l : field.getFocusListeners()) l.focusGained(new java.awt.event.FocusEvent(field, java.awt.event.FocusEvent.FOCUS_GAINED));
	((TextField) field).setObject(value);
	for (java.awt.event.FocusListener l : field.getFocusListeners()) l.focusLost(new java.awt.event.FocusEvent(field, java.awt.event.FocusEvent.FOCUS_LOST));
    }

    static <T> void collect(Container c, Class<T> type, List<? super T> out) {
	for (Component child : c.getComponents()) {
	    if (type.isInstance(child) && child.getClass() == type) out.add(type.cast(child));
	    if (child instanceof Container k) collect(k, type, out);
	}
    }

    static <T> T onEdt(Callable<T> work) throws Exception {
	FutureTask<T> task = new FutureTask<>(work);
	EventQueue.invokeAndWait(task);
	return task.get();
    }
}
