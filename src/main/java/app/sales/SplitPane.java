package app.sales;

import java.awt.Component;

import javax.swing.JSplitPane;

/**
 * Two parts of a window side by side, or one above the other, with a movable divider.
 */
public class SplitPane extends JSplitPane {

    /** @param vertical the first part above the second, else on its left */
    public SplitPane(boolean vertical, Component first, Component second) {
        super(vertical ? VERTICAL_SPLIT : HORIZONTAL_SPLIT, first, second);
    }
}
