package app.sales;

/**
 * The personnel settings (FRM_PARPERSONAL): the mail that the time records are sent to the workers with
 * (PRO_MAILREGISTROHORARIO, through AccountingParams' mailer): its sender, a blind copy and the SMTP server with
 * its account. The year's row is made by the first save, and the year's settings are read again after each one.
 */
public class PersonnelSettingsWindow extends BaseFrame {

    private final TextField fromField = new TextField(40, 120), bccField = new TextField(40, 120);
    private final TextField smtpField = new TextField(40, 80), portField = new LookupField(5), userField = new TextField(40, 80);
    private final PasswordField passwordField = new PasswordField(40);
    private final ComboBox securityCombo = new ComboBox(false);
    private final CheckBox verifyCertCheckBox = new CheckBox("Verificar certificado");

    public PersonnelSettingsWindow(AppContext2 app) {
	super(app);
	securityCombo.addOption("Ninguna", null);
	securityCombo.addOption("TLS", "T");
	securityCombo.addOption("SSL", "S");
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
	row.bind("MAILSMTP", smtpField);
	row.bind("MAILPORT", portField);
	row.bind("MAILSECUR", securityCombo);
	row.bind("MAILTRUST", verifyCertCheckBox);
	row.bind("MAILUSER", userField);
	row.bind("MAILPASS", passwordField);
	dialog.setKeyColumns("CODIGO");
	FormPanel panel = new FormPanel();
	panel.addRow("e-mail remitente:", fromField);
	panel.addRow("e-mail CCO:", bccField);
	panel.append("(registro horario)");
	panel.addGap(8);
	panel.addRow("Servidor SMTP:", smtpField);
	panel.addRow("Puerto:", portField);
	panel.append("(en blanco equivale al predeterminado)");
	panel.addRow("Seguridad:", securityCombo, " ");
	panel.append(verifyCertCheckBox);
	panel.addGap(8);
	panel.addRow("Usuario:", userField);
	panel.addRow("Clave:", passwordField);
	getContentPane().add(panel);
    }
}
