package app.sales;

/**
 * The VAT settings of the year's PARIVA row that the tax sends read (FRM_PARIVA): the tax that the SII and VERI*FACTU records
 * declare unless their series names another (TAXTYPE), and the mail of the SII's messages (SiiInvoiceSync): its sender,
 * its recipient and the SMTP server with its account.
 */
public class VatSettingsWindow extends BaseFrame {

    private final TextField taxTypeField = new TextField(2), taxTypeNameField = new TextField(30);
    private final TextField fromField = new TextField(40, 120), toField = new TextField(40, 120);

    public VatSettingsWindow(AppContext2 app) {
	super(app);
	RecordDialog dialog = new RecordDialog(this, "PARIVA", "Parámetros de IVA");
	dialog.setSingleRecord(true);
	DataRow row = dialog.getRow();
	row.addColumn("CODIGO");
	row.bind("TAXTYPE", taxTypeField);
	row.bind("MAILFROM", fromField);
	row.bind("MAILTO", toField);
	MailAccountFields account = new MailAccountFields(row);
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
	account.addTo(panel);
	getContentPane().add(panel);
    }
}
