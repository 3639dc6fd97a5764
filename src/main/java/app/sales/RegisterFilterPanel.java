package app.sales;

/**
 * The panel of a register window's filter, kept by the window that shows it.
 */
@SuppressWarnings("serial")
class RegisterFilterPanel extends FormPanel {
    final BaseFrame owner;

    RegisterFilterPanel(BaseFrame owner) {
	this.owner = owner;
    }
}
