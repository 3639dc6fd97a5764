package app.sales;

import javax.swing.JCheckBox;

import lib.util.ValueSource;

/**
 * A yes/no field bound to a column; its value is a Boolean.
 */
public class CheckBox extends JCheckBox implements ValueSource {

    public CheckBox(String text) {
        super(text);
    }

    @Override
    public Object getObject() {
        return isSelected();
    }

    /** Ticks the box for Boolean.TRUE; null or false leaves it clear. */
    @Override
    public void setObject(Object value) {
        setSelected(Boolean.TRUE.equals(value));
    }
}
