package app.sales;

import javax.swing.JLabel;

/**
 * A text shown in a window, changed as the data changes.
 */
public class Label extends JLabel {

    public Label() {
        super("");
    }

    public Label(String text) {
        super(text);
    }
}
