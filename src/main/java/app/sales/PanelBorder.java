package app.sales;

import javax.swing.BorderFactory;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * The border of a group of fields: an etched line, with a title when one is given, and some
 * space inside.
 */
public class PanelBorder extends CompoundBorder {

    public PanelBorder() {
        super(BorderFactory.createEtchedBorder(), new EmptyBorder(4, 4, 4, 4));
    }

    public PanelBorder(String title) {
        super(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), title), new EmptyBorder(4, 4, 4, 4));
    }
}
