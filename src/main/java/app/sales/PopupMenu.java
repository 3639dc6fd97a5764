package app.sales;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * The action menu of a window: a modal column of buttons, one per item. choose() shows it and
 * returns the value of the item pressed (its caption, or the value given with it), or null when
 * the menu is closed with Escape.
 */
public class PopupMenu extends BaseDialog2 {

    private final List<JButton> buttons = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();
    private final JPanel items = new JPanel(new GridLayout(0, 1, 0, 4));
    private boolean largeButtons;
    private Object result;

    /** The owner is the window the menu belongs to, or any component in it. */
    public PopupMenu(Object owner, String title) {
	this(owner, title, true);
    }

    /** A subclass that adds to the content passes install false and calls installContent() itself. */
    public PopupMenu(Object owner, String title, boolean install) {
	super(windowOf(owner), title);
	items.setBorder(new EmptyBorder(8, 8, 8, 8));
	if (install) installContent();
    }

    static Window windowOf(Object owner) {
	if (owner instanceof Window w) return w;
	return owner instanceof Component c ? SwingUtilities.getWindowAncestor(c) : null;
    }

    protected void installContent() {
	getContentPane().add(createContent(), BorderLayout.CENTER);
    }

    /** The content of the menu: the column of items. */
    protected JComponent createContent() {
	return items;
    }

    /** An item whose value is its caption. */
    public void addItem(String caption) {
	addItem(caption, caption);
    }

    /** An item that returns the value given when it is chosen. */
    public void addItem(String caption, Object value) {
	JButton button = new JButton(caption);
	if (largeButtons) button.setFont(button.getFont().deriveFont(button.getFont().getSize2D() * 2));
	button.addActionListener(e -> {
	    result = value;
	    closeDialog();
	});
	buttons.add(button);
	values.add(value);
	items.add(button);
    }

    /** Enables an item, named by its caption or its value. */
    public void setItemEnabled(String item, boolean enabled) {
	for (int i = 0; i < buttons.size(); i++)
	    if (buttons.get(i).getText().equals(item) || item.equals(values.get(i))) buttons.get(i).setEnabled(enabled);
    }

    /** Large buttons, for a touch screen. */
    public void setLargeButtons(boolean large) {
	if (large == largeButtons) return;
	largeButtons = large;
	for (JButton b : buttons) {
	    Font f = b.getFont();
	    b.setFont(f.deriveFont(large ? f.getSize2D() * 2 : f.getSize2D() / 2));
	}
	if (isDisplayable()) pack();
    }

    /** Shows the menu and returns the value of the item chosen, or null. */
    public Object choose() {
	result = null;
	pack();
	open();
	return result;
    }
}
