/*
 * Holds the year, cash and taxpayer-type fields shared by the preparation panel and the send task.
 * open builds the panel on first use and reopens the same one later. sendMails starts a send task
 * for an existing mailing code.
 */
package app.sales;

/**
 * Caja de diálogo para preparación de envíos de e-mail para el 347.
 */
@SuppressWarnings("serial")
class Mail347PrepDialog extends ImportWindow {
	
	AccountingParams config;
	
	TextField yearField = new LookupField(4);
	
	ComboBox clientTypeCombo = new ComboBox(false);

	ComboBox cashCombo = new ComboBox(false);
	
	private Mail347PrepPanel panel;
	
	
	public Mail347PrepDialog(AppContext2 c, AccountingParams config) {
		super(c, "Preparaci\u00f3n del env\u00edo de e-mail para 347");
		this.config = config;
	}


	@Override
	public void open() {
		if (panel == null)
			panel = new Mail347PrepPanel(this, getContext());
		panel.open();
	}
	
	
	public void sendMails(Integer code) {
		new Mail347SendTask(this, code);
	}	
	
}
