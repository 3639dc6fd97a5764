package app.sales;

import java.awt.KeyboardFocusManager;
import java.util.Collections;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import lib.util.ValueSource;

/**
 * Multi-line text bound to a column, in its own scroll pane. Its value is the text, or null when
 * blank.
 */
public class TextArea extends JScrollPane implements ValueSource {

    private final JTextArea area;

    public TextArea() {
        this(4, 40);
    }

    public TextArea(int rows, int columns) {
        area = new JTextArea(rows, columns);
        setViewportView(area);
    }

    @Override
    public Object getObject() {
        String text = area.getText();
        return text.trim().isEmpty() ? null : text;
    }

    @Override
    public void setObject(Object value) {
        area.setText(value == null ? "" : value.toString());
        area.setCaretPosition(0);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        area.setEnabled(enabled);
    }

    public void setEditable(boolean editable) {
        area.setEditable(editable);
    }

    /** Long lines break at word ends. */
    public void setLineWrap(boolean wrap) {
        area.setLineWrap(wrap);
        area.setWrapStyleWord(wrap);
    }

    /** With true, Tab and Shift+Tab move the focus instead of typing a tab. */
    public void setTabFocus(boolean tabFocus) {
        area.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, tabFocus ? null : Collections.emptySet());
        area.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, tabFocus ? null : Collections.emptySet());
    }

    @Override
    public void requestFocus() {
        area.requestFocus();
    }
}
