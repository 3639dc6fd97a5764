package app.sales;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A message of several lines, broken at each line feed, shown as a label.
 */
public class MessageLabel extends JTextArea {

    public MessageLabel(String text) {
        super(text);
        setEditable(false);
        setFocusable(false);
        setOpaque(false);
        setFont(UIManager.getFont("Label.font"));
    }
}
