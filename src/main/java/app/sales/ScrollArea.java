package app.sales;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * A scrolled view of a component.
 */
public class ScrollArea extends JScrollPane {

    public ScrollArea(Component view) {
        super(view);
    }
}
