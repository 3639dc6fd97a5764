package app.sales;

/**
 * A window that edits a record: before any of its forms saves, the window checks itself
 * (validateForm), and a refusal leaves the record unsaved.
 */
@SuppressWarnings("serial")
public class EditForm extends BaseFrame {

    public EditForm(AppContext2 context) {
	super(context);
    }

    /** Hook: whether the record may be saved; a refusal shows the user what to mend first. */
    public boolean validateForm() {
	return true;
    }

    @Override
    void addForm(BaseForm form) {
	super.addForm(form);
	form.addValidator(() -> {
	    if (!validateForm()) throw new ValidationException(getTitle());
	});
    }
}
