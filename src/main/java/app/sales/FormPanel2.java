package app.sales;

/**
 * The panel of a register window's filter, kept by the window that shows it.
 */
@SuppressWarnings("serial")
class FormPanel2 extends FormPanel {
    final BaseFrame owner;

    FormPanel2(BaseFrame owner) {
	this.owner = owner;
    }
}
