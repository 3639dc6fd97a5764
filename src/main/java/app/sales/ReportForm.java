package app.sales;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The year's accounting books in one PDF that the server makes (INFORMESPDF, PdfReportTask): the
 * inventory when the year is consolidated, the sums and balances at the end of each quarter, and
 * two balances of the year, each with its title; the file is signed with the certificate given.
 */
class ReportForm extends ImportWindow {

    final AccountingParams session;
    final Options options;

    ReportForm(AppContext2 context, AccountingParams session) {
	super(context, "Libro de inventarios y cuentas anuales en PDF");
	this.session = session;
	options = new Options(this);
    }

    /** The options of the books, the certificate that signs them, and the file they go to. */
    static class Options extends BaseDialog {

	final ReportForm form;
	CheckBox consolidatedBox = new CheckBox("Inventario (consolidado)");
	TextField inventoryTitleField = new TextField(40);
	TextField sumsTitleField = new TextField(40);
	LookupField balanceIdBox = new LookupField(4);
	TextField balanceTitleField = new TextField(40);
	LookupField secondBalanceIdBox = new LookupField(4);
	TextField secondBalanceTitleField = new TextField(40);
	LookupField levelBox = new LookupField(2);
	DateField reportDateField = new DateField();
	TextField certificateField = new TextField(40);
	PasswordField passwordField = new PasswordField(20);
	CheckBox printableBox = new CheckBox("Permitir imprimir");

	Options(ReportForm form) {
	    super(form);
	    this.form = form;
	    setDefault(inventoryTitleField, "Inventario");
	    setDefault(sumsTitleField, "Balance de sumas y saldos");
	    setDefault(balanceIdBox, 6);
	    setDefault(balanceTitleField, "Balance de situación");
	    setDefault(secondBalanceIdBox, 7);
	    setDefault(secondBalanceTitleField, "Cuenta de pérdidas y ganancias");
	    setDefault(levelBox, form.session.getMovementLevel());
	    setDefault(reportDateField, form.session.getDate(12));
	    setDefault(printableBox, Boolean.TRUE);
	    addLookup(balanceIdBox, "BALANCES", "Balance");
	    addLookup(secondBalanceIdBox, "BALANCES", "Balance");
	    setRequired(balanceIdBox, "Balance");
	    setRequired(secondBalanceIdBox, "Balance");
	    setRequired(levelBox, "Nivel");
	    FormPanel panel = new FormPanel();
	    panel.setBorder(new PanelBorder());
	    panel.addRow("", consolidatedBox);
	    panel.addRow("Título del inventario:", inventoryTitleField);
	    panel.addRow("Título de sumas y saldos:", sumsTitleField);
	    panel.addRow("Balance:", balanceIdBox, balanceTitleField);
	    panel.addRow("Segundo balance:", secondBalanceIdBox, secondBalanceTitleField);
	    panel.addRow("Nivel:", levelBox);
	    panel.addRow("Fecha del informe:", reportDateField);
	    panel.addRow("Certificado (PKCS12):", certificateField);
	    panel.addRow("Contraseña:", passwordField);
	    panel.addRow("", printableBox);
	    getContentPane().add(panel, BorderLayout.CENTER);
	}

	/** Asks for the PDF file and starts the task that gets it from the server. */
	@Override
	public void accept() throws IOException {
	    FileChooser chooser = new FileChooser();
	    chooser.setTitle(getTitle());
	    chooser.setFileName("cuentas_anuales.pdf");
	    chooser.setExtension("pdf");
	    if (!chooser.showSaveDialog(getOwnerWindow())) return;
	    String certificate = certificateField.getString();
	    byte[] keystore = certificate == null ? null : Files.readAllBytes(new File(certificate).toPath());
	    char[] password = certificate == null ? null : passwordField.getPassword();
	    new PdfReportTask(form, chooser.getFile(), keystore, password, printableBox.isSelected());
	    closeDialog();
	}
    }
}
