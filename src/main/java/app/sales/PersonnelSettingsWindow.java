package app.sales;

/**
 * The personnel settings (FRM_PARPERSONAL): the mail that the time records are sent to the workers with
 * (PRO_MAILREGISTROHORARIO, through AccountingParams' mailer): its sender, a blind copy and the SMTP server with
 * its account. The year's row is made by the first save, and the year's settings are read again after each one.
 */
public class PersonnelSettingsWindow extends BaseFrame {

    private final TextField fromField = new TextField(40, 120), bccField = new TextField(40, 120);

    public PersonnelSettingsWindow(AppContext2 app) {
	super(app);
	RecordDialog dialog = new RecordDialog(this, "PARPERSONAL", "Parámetros de personal") {
	    @Override
	    public void afterSave() {
		getContext().reloadSettings();
	    }
	};
	dialog.setSingleRecord(true);
	dialog.setCreateIfMissing(true);
	DataRow row = dialog.getRow();
	row.addColumn("CODIGO");
	row.bind("MAILFROM", fromField);
	row.bind("MAILBCC", bccField);
	MailAccountFields account = new MailAccountFields(row);
	dialog.setKeyColumns("CODIGO");
	FormPanel panel = new FormPanel();
	panel.addRow("e-mail remitente:", fromField);
	panel.addRow("e-mail CCO:", bccField);
	panel.append("(registro horario)");
	panel.addGap(8);
	account.addTo(panel);
	getContentPane().add(panel);
    }
}
