package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The action menu of the windows (as the point of sale builds it: items with a key, items named by
 * their caption, some disabled): choose() waits for the user and gives the value of the item
 * pressed, or null when the menu is closed with Escape.
 */
class PopupMenuTest {

    /** Shows the menu and, once it is on screen, does what the user does there. */
    private static Object choose(PopupMenu menu, Consumer<PopupMenu> user) {
	Thread t = new Thread(() -> {
	    try {
		while (!menu.isShowing()) Thread.sleep(20);
		SwingUtilities.invokeAndWait(() -> user.accept(menu));
	    } catch (Exception e) {
		throw new IllegalStateException(e);
	    }
	});
	t.start();
	return menu.choose();
    }

    private static JButton item(PopupMenu menu, String caption) {
	for (java.awt.Component c : ((JComponent) menu.getContentPane().getComponent(0)).getComponents())
	    if (c instanceof JButton b && b.getText().equals(caption)) return b;
	throw new AssertionError(caption);
    }

    @Test
    void theItemPressedGivesItsValue() {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	PopupMenu menu = new PopupMenu((Object) null, "Punto de venta");
	menu.addItem("Consultar tickets", "T");
	menu.addItem("Arqueo de caja");
	menu.setItemEnabled("T", false);

	assertFalse(item(menu, "Consultar tickets").isEnabled(), "an item is named by its value too");
	assertEquals("Arqueo de caja", choose(menu, m -> item(m, "Arqueo de caja").doClick()));

	menu.setItemEnabled("T", true);
	assertEquals("T", choose(menu, m -> item(m, "Consultar tickets").doClick()));

	assertNull(choose(menu, m -> m.getRootPane().getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0))
		.actionPerformed(null)), "Escape closes the menu with no choice");
    }
}
