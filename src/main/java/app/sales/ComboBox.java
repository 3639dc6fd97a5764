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

    public ComboBox() {
        this(false);
    }

    /** @param emptyOption the list starts with an empty option, which stands for null */
    public ComboBox(boolean emptyOption) {
        if (emptyOption)
            addEmptyOption();
    }

    /** A list with an empty option first, for a filter where empty means any. */
    public ComboBox(String caption) {
        this(caption, true);
    }

    /** @param caption the name of the field, as shown to the user */
    public ComboBox(String caption, boolean emptyOption) {
        this(emptyOption);
        setName(caption);
    }

    /** Adds the empty option, which stands for null. */
    public void addEmptyOption() {
        addOption("", null);
    }

    /** Removes the empty option, so that an option must be chosen. */
    public void removeEmptyOption() {
        int index = indexOfEmptyOption();
        if (index >= 0) {
            values.remove(index);
            removeItemAt(index);
        }
    }

    /** An option that stands for its own label. */
    public void addOption(String label) {
        addOption(label, label);
    }

    public void addOption(String label, Object value) {
        values.add(value);
        super.addItem(label);
    }

    /** An option added by its label alone stands for the label. */
    @Override
    public void addItem(String label) {
        addOption(label);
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
        setSelectedIndex(index);
    }

    /** True when the list has the empty option, which stands for null. */
    boolean hasEmptyOption() {
        return indexOfEmptyOption() >= 0;
    }

    private int indexOfEmptyOption() {
        for (int i = 0; i < values.size(); i++)
            if (values.get(i) == null && "".equals(getItemAt(i)))
                return i;
        return -1;
    }

    private boolean toggleMode;

    /** In toggle mode a click on the list chooses the next option, after the last the first, instead of opening the list. */
    public void setToggleMode(boolean toggleMode) {
        this.toggleMode = toggleMode;
    }

    @Override
    public void setPopupVisible(boolean visible) {
        if (toggleMode && visible && getItemCount() > 0)
            setSelectedIndex((getSelectedIndex() + 1) % getItemCount());
        else
            super.setPopupVisible(visible);
    }

    private final javax.swing.ButtonGroup buttons = new javax.swing.ButtonGroup();

    /** A radio button for the option of the index: the list and its buttons show the same choice. */
    public javax.swing.JRadioButton getButton(int index) {
        javax.swing.JRadioButton button = new javax.swing.JRadioButton(getItemAt(index), getSelectedIndex() == index);
        buttons.add(button);
        button.addActionListener(e -> setSelectedIndex(index));
        addItemListener(e -> button.setSelected(getSelectedIndex() == index));
        return button;
    }

    /** The listener is told each time another option is chosen. */
    public void addChangeListener(ChangeListener listener) {
        addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED)
                listener.stateChanged(new ChangeEvent(this));
        });
    }
}
