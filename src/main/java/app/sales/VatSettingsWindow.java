package app.sales;

/**
 * The VAT settings of the year's PARIVA row that the tax sends read (FRM_PARIVA): the tax that the SII and VERI*FACTU records
 * declare unless their series names another (TAXTYPE), and the mail of the SII's messages (SiiInvoiceSync): its sender,
 * its recipient and the SMTP server with its account.
 */
public class VatSettingsWindow extends BaseFrame {

    private final TextField taxTypeField = new TextField(2), taxTypeNameField = new TextField(30);
    private final TextField fromField = new TextField(40, 120), toField = new TextField(40, 120);
    private final TextField smtpField = new TextField(40, 80), portField = new LookupField(5), userField = new TextField(40, 80);
    private final PasswordField passwordField = new PasswordField(40);
    private final ComboBox securityCombo = new ComboBox(false);
    private final CheckBox verifyCertCheckBox = new CheckBox("Verificar certificado");

    public VatSettingsWindow(AppContext2 app) {
	super(app);
	securityCombo.addOption("Ninguna", null);
	securityCombo.addOption("TLS", "T");
	securityCombo.addOption("SSL", "S");
	RecordDialog dialog = new RecordDialog(this, "PARIVA", "Parámetros de IVA");
	dialog.setSingleRecord(true);
	DataRow row = dialog.getRow();
	row.addColumn("CODIGO");
	row.bind("TAXTYPE", taxTypeField);
	row.bind("MAILFROM", fromField);
	row.bind("MAILTO", toField);
	row.bind("MAILSMTP", smtpField);
	row.bind("MAILPORT", portField);
	row.bind("MAILSECUR", securityCombo);
	row.bind("MAILTRUST", verifyCertCheckBox);
	row.bind("MAILUSER", userField);
	row.bind("MAILPASS", passwordField);
	dialog.setKeyColumns("CODIGO");
	dialog.addLookup(taxTypeField, taxTypeNameField, "TAXTYPES", "Tipo de impuesto");
	FormPanel panel = new FormPanel();
	panel.addRow("Tipo de impuesto:", taxTypeField, taxTypeNameField);
	panel.append("(SII y VERI*FACTU)");
	panel.addGap(8);
	panel.addRow("e-mail remitente:", fromField);
	panel.addRow("e-mail destinatario:", toField);
	panel.append("(mensajes del SII)");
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
