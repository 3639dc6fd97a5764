package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/** The menu tree and the catalogs that the main window builds its menus from. */
class MenuCatalogTest {

    @Test
    void everyMenuItemOfTheTreeOpensAProgramOfTheFullCatalog() throws Exception {
	MenuCatalog debug = new DebugMenuCatalog(), release = new ReleaseMenuCatalog();
	List<String> without = new ArrayList<>();
	// The mail of one document (a FormDialog, given the document's key) is sent from the document's Menú: no item opens it.
	for (String code : new DefaultInstaller().getCodes())
	    if (!code.startsWith("OPC_") && (!debug.contains(code) || FormDialog.class.isAssignableFrom(debug.getProgram(code))))
		without.add(code);
	assertEquals(List.of(), without);
	// The accounting programs are only in the catalog of a program that keeps the accounts.
	assertTrue(debug.contains("frm_cuentas"));
	assertFalse(release.contains("FRM_CUENTAS"));
    }

    /**
     * In the program started: the disk usage opens under its menu text, the sales commissions' export tells where its
     * spreadsheet is, and the program's update refuses an empty address.
     */
    @Test
    void theUtilitiesOpenUnderTheirMenuTextAndTheUpdateAsksForItsAddress() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	// The program's folder, where the update keeps what was typed.
	System.setProperty("security.home", Files.createTempDirectory("security").toString());
	CompanyCreationTest.year("GESTUTILES").close();
	EmpresaMenu program = DesktopStartTest.started("GESTUTILES");
	try {
	    JInternalFrame usage = DesktopStartTest.open(program, "PRO_DISKUSAGE", JInternalFrame.class);
	    assertEquals("Uso de disco", usage.getTitle());
	    // The sales commissions' spreadsheet, with no program of the desktop to open it, is named in the status line.
	    EventQueue.invokeLater(() -> program.execute(() -> program.openProgram("INF_COMISIONESVENTAS")));
	    List<JLabel> labels = new ArrayList<>();
	    for (int i = 0; i < 100 && labels.stream().noneMatch(l -> l.getText().matches("Comisiones de ventas: .*\\.xlsx")); i++) {
		Thread.sleep(50);
		labels.clear();
		DesktopStartTest.onEdt(() -> {
		    DesktopStartTest.collect(program.getContentPane(), JLabel.class, labels);
		    return null;
		});
	    }
	    assertTrue(labels.stream().anyMatch(l -> l.getText().matches("Comisiones de ventas: .*\\.xlsx")), "no status");
	    EventQueue.invokeLater(() -> {
		try {
		    program.openProgram("PRO_ACTUALIZARPROGRAMA");
		} catch (Exception e) {
		    throw new IllegalStateException(e);
		}
	    });
	    UpdateDialog update = DesktopStartTest.find(UpdateDialog.class);
	    DesktopStartTest.onEdt(() -> {
		List<JButton> buttons = new ArrayList<>();
		DesktopStartTest.collect(update.getContentPane(), JButton.class, buttons);
		for (JButton b : buttons) if (b.getText().equals("Actualizar")) b.doClick();
		return null;
	    });
	    assertEquals("No se ha indicado la direcci\u00f3n.", DesktopStartTest.find(JOptionPane.class).getMessage());
	} finally {
	    System.clearProperty("security.home");
	    EventQueue.invokeAndWait(() -> {
		for (Window w : Window.getWindows()) if (w instanceof JDialog) w.dispose();
	    });
	    DesktopStartTest.close(program);
	    CompanyCreationTest.main.close();
	}
    }

    @Test
    void eachExportItemOfTheTreeOpensAProgramOfItsOwn() throws Exception {
	MenuCatalog debug = new DebugMenuCatalog();
	List<Class<?>> programs = new ArrayList<>();
	for (String code : new DefaultInstaller().getCodes()) if (code.startsWith("PRO_EXPORTAR")) programs.add(debug.getProgram(code));
	assertEquals(programs.size(), new java.util.HashSet<>(programs).size(), programs.toString());
    }

    @Test
    void theBaseTreeKeepsTheOptionsThatTheMenuSyncMustNotDelete() {
	// PriceMenuPermissionUpdate adds this option to MENUS; the 8.6.9 sync deletes any code that
	// the tree lacks.
	assertTrue(new DefaultMenuCatalog().getCodes().contains("OPC_FRM_ARTICULOS_VER_PRECIOS"));
	assertTrue(new DefaultInstaller().getCodes().containsAll(new DefaultMenuCatalog().getCodes()));
    }
}
