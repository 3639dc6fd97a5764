package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The menu tree and the catalogs that the main window builds its menus from. */
class MenuCatalogTest {

    @Test
    void everyMenuItemOfTheTreeOpensAProgramOfTheFullCatalog() {
	MenuCatalog debug = new DebugMenuCatalog(), release = new ReleaseMenuCatalog();
	List<String> without = new ArrayList<>();
	for (String code : new DefaultInstaller().getCodes())
	    if (!code.startsWith("OPC_") && !debug.contains(code)) without.add(code);
	assertEquals(List.of(), without);
	// The accounting programs are only in the catalog of a program that keeps the accounts.
	assertTrue(debug.contains("frm_cuentas"));
	assertFalse(release.contains("FRM_CUENTAS"));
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
