package app.sales;

/**
 * The SMTP server and account of a settings row that the program sends mail with (MAILSMTP, MAILPORT,
 * MAILSECUR, MAILTRUST, MAILUSER, MAILPASS): their fields, bound to the row and shown in its panel.
 */
class MailAccountFields {

    private final TextField smtpField = new TextField(40, 80), portField = new LookupField(5), userField = new TextField(40, 80);
    private final PasswordField passwordField = new PasswordField(40);
    private final ComboBox securityCombo = new ComboBox(false);
    private final CheckBox verifyCertCheckBox = new CheckBox("Verificar certificado");

    MailAccountFields(DataRow row) {
	securityCombo.addOption("Ninguna", null);
	securityCombo.addOption("TLS", "T");
	securityCombo.addOption("SSL", "S");
	row.bind("MAILSMTP", smtpField);
	row.bind("MAILPORT", portField);
	row.bind("MAILSECUR", securityCombo);
	row.bind("MAILTRUST", verifyCertCheckBox);
	row.bind("MAILUSER", userField);
	row.bind("MAILPASS", passwordField);
    }

    void addTo(FormPanel panel) {
	panel.addRow("Servidor SMTP:", smtpField);
	panel.addRow("Puerto:", portField);
	panel.append("(en blanco equivale al predeterminado)");
	panel.addRow("Seguridad:", securityCombo, " ");
	panel.append(verifyCertCheckBox);
	panel.addGap(8);
	panel.addRow("Usuario:", userField);
	panel.addRow("Clave:", passwordField);
    }
}
