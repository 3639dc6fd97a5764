package app.sales;

import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Objects;

import javax.swing.JComboBox;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lib.util.ValueSource;

/**
 * A choice list: each option shows a label and stands for a stored value.
 */
public class ComboBox extends JComboBox<String> implements ValueSource {

    private final ArrayList<Object> values = new ArrayList<>();
    private final boolean required;

    public ComboBox() {
        this(false);
    }

    /** @param required an option is always chosen: a value that matches none selects the first */
    public ComboBox(boolean required) {
        this.required = required;
    }

    /** @param caption the name of the field, as shown to the user */
    public ComboBox(String caption) {
        this(caption, false);
    }

    public ComboBox(String caption, boolean required) {
        this(required);
        setName(caption);
    }

    public void addOption(String label, Object value) {
        values.add(value);
        addItem(label);
    }

    /** Removes every option. */
    public void clear() {
        removeAllItems();
        values.clear();
    }

    @Override
    public Object getObject() {
        int index = getSelectedIndex();
        return index < 0 || index >= values.size() ? null : values.get(index);
    }

    @Override
    public void setObject(Object value) {
        int index = -1;
        for (int i = 0; i < values.size() && index < 0; i++)
            if (Objects.equals(values.get(i), value)
                    || values.get(i) != null && value != null && values.get(i).toString().equals(value.toString()))
                index = i;
        if (index < 0 && required && !values.isEmpty())
            index = 0;
        setSelectedIndex(index);
    }

    /** The listener is told each time another option is chosen. */
    public void addChangeListener(ChangeListener listener) {
        addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED)
                listener.stateChanged(new ChangeEvent(this));
        });
    }
}
