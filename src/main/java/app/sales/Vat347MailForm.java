package app.sales;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * A mailing of the 347 by e-mail (IVA347MAIL): its code, the day it was sent, the year declared and
 * whether it went to the customers (R) or to the suppliers and creditors (S). The preparation task
 * writes the mailings; the window only shows them and their recipients.
 */
class Vat347MailForm extends BaseForm {
    final Mail347Window owner;
    final LookupField codeField = new LookupField(6);
    private final DateField dateField = new DateField();
    private final TextField yearField = new TextField(4);
    private final ComboBox typeCombo = new ComboBox(true);

    Vat347MailForm(Mail347Window owner) {
	super(owner, "IVA347MAIL", "Envíos de e-mail para 347");
	this.owner = owner;
	typeCombo.addOption("Clientes", "R");
	typeCombo.addOption("Proveedores y acreedores", "S");
	DataRow row = getRow();
	row.bind("CODIGO", codeField);
	row.bind("FECHA", dateField);
	row.bind("ANYO", yearField);
	row.bind("TIPOIVA", typeCombo);
	setKeyColumns("CODIGO");
	setInsertEnabled(false);
	setEditable(false);
    }

    /** The mailing above, its recipients below, and the two commands of the window. */
    final void createContent() {
	FormPanel panel = new FormPanel();
	panel.setBorder(new PanelBorder());
	panel.addRow("Código:", codeField);
	panel.append("  Fecha:", dateField);
	panel.append("  Año:", yearField);
	panel.addRow("Tipo de sujeto pasivo:", typeCombo);
	panel.addRow(owner.sendNewButton, owner.sendPendingButton);
	JPanel content = getContentPanel();
	content.add(panel, BorderLayout.NORTH);
	content.add(owner.recipientForm.createPanel(), BorderLayout.CENTER);
    }
}
