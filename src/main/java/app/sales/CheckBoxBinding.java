package app.sales;

/**
 * Binds the linked field of the user form, whose value counts only while the
 * check box is selected.
 */
class CheckBoxBinding extends lib.util.ValueHolder {

    final UsersWindow binding;
    final UserForm form;

    /** Creates the binding that shows the value only when the check box is selected. */
    CheckBoxBinding(UserForm form, UsersWindow binding) {
        this.form = form;
        this.binding = binding;
    }

    /**
     * A null value clears the check box; any other value selects it and goes to the password
     * field.
     */
    @Override
    public void setObject(Object obj) {
        form.password.setObject(obj);
        form.allowAccessCheckbox.setSelected(obj != null);
    }

    @Override
    public Object getObject() {
        // Returns null while the box is cleared, whatever the password field holds.
        return form.allowAccessCheckbox.isSelected() ? form.password.getPasswordText() : null;
    }
}
