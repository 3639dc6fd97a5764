package app.sales;

/**
 * Page to send the time record by e-mail.
 */
public class TimeRecordMailPage
		extends ImportWindow {

	AccountingParams params;

	/**
	 * The form
	 */
	RegistroHorarioDialog registroPanel;

	public TimeRecordMailPage(AppContext2 p, AccountingParams accountingParams) {

		super(p, "Envío del registro horario por e-mail");
		this.params = accountingParams;
		// The dialog is created once, with this page as its owner.
		registroPanel = new RegistroHorarioDialog(this);
	}
}
