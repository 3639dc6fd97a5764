package app.sales;

/**
 * A window that edits a record: before its record is saved, the window checks itself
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
	// The lines and documents of the record (a form with a master) are not the record itself.
	form.addValidator(() -> {
	    if (!(form instanceof FormBase d && d.getMaster() != null) && !validateForm())
		throw new ValidationException(getTitle());
	});
    }
}
