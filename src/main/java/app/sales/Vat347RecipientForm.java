package app.sales;

import javax.swing.JComponent;

/**
 * The recipients of a 347 mailing (IVA347MAILSUJ): one row for each subject declared, by its tax
 * id, with the address the message went to and whether it has been sent ("Enviar pdte." sends the
 * rest).
 */
class Vat347RecipientForm extends FormBase {
    final Mail347Window owner;

    Vat347RecipientForm(Mail347Window owner) {
	super(owner, "IVA347MAILSUJ", "Destinatarios");
	this.owner = owner;
	DataRow row = getRow();
	for (String column : new String[] { "CODIGO", "DNICIF", "NOMBRE", "EMAIL", "ENVIADO" })
	    row.addColumn(column);
	setKeyColumns("CODIGO,DNICIF");
	setMaster(owner.mailForm);
	setEditable(false);
    }

    /** The list of the recipients. */
    JComponent createPanel() {
	CobrosTable table = createTable(12);
	table.addColumn("DNICIF", "NIF", 15);
	table.addColumn("NOMBRE", "Nombre", 40);
	table.addColumn("EMAIL", "E-mail", 30);
	table.addColumn("ENVIADO", "Enviado");
	return table;
    }
}
