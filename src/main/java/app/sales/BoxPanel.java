package app.sales;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Panels stacked one above the other, or placed side by side.
 */
public class BoxPanel extends JPanel {

    private final boolean vertical;

    /** @param vertical stacked, else side by side */
    public BoxPanel(boolean vertical) {
        this.vertical = vertical;
        setLayout(new BoxLayout(this, vertical ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
    }

    /** Adds the component after a gap of the given number of steps of four pixels. */
    @Override
    public Component add(Component component, int gap) {
        super.add(vertical ? Box.createVerticalStrut(4 * gap) : Box.createHorizontalStrut(4 * gap));
        return super.add(component);
    }
}
