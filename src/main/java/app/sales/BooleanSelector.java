package app.sales;

import lib.util.ValueSource;

/**
 * A yes/no choice that may be left empty: its value is Boolean.TRUE, Boolean.FALSE or null. The
 * dependent field, when there is one, keeps its value across a change of the choice, so that a
 * value shown in one of two places moves to the other.
 */
public class BooleanSelector extends ComboBox {

    /** Field whose value depends on the choice, or null. */
    ValueSource dependent;

    public BooleanSelector() {
        addOption("Sí", Boolean.TRUE);
        addOption("No", Boolean.FALSE);
        setSelectedIndex(-1);
    }

    @Override
    public void setSelectedItem(Object item) {
        Object carried = dependent == null ? null : dependent.getObject();
        super.setSelectedItem(item);
        if (dependent != null && carried != null)
            dependent.setObject(carried);
    }
}
