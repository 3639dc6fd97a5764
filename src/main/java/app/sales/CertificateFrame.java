/*
 * Builds the dialog that edits a DigitalCertificateConfig's certificate: it lays out the owner's
 * name, password and sign fields and sends accept, save and menu actions back to the owner. The
 * owner holds every field and the cached popup menu. This dialog only arranges them and calls the
 * owner's import, export, detail, delete and save methods.
 */
package app.sales;

import java.io.IOException;
import java.sql.SQLException;

import javax.swing.border.EmptyBorder;

class CertificateFrame extends BaseDialog {


	final DigitalCertificateConfig owner;

	CertificateFrame(DigitalCertificateConfig owner) {
		super(owner);
		this.owner = owner;
		setFrameIcon(Icons.CERTIFICATE);
		setSaveOnAccept(true);
		setDeleteAllowed(false);
		setMenuVisible(true);
		buildForm();
		// Only checking the seal box asks for confirmation. The answer becomes the box state, so
		// choosing No leaves it unchecked; unchecking needs no prompt.
		owner.sealCheck.addActionListener((ae) -> {
			if (!owner.sealCheck.isSelected()) {
				return;
			}
			owner.sealCheck.setSelected(Dialogs.confirm(
				getOwnerPanel(),
				"Certificado digital",
				"En Cont4 en la nube es necesario usar el sello de Nubeclara Sistemas para firmar las facturas electrónicas y realizar los envíos tributarios (SII, VERI*FACTU, TicketBAI) usando este sello de entidad.\n\nLa activación de esta opción requiere otorgar los apoderamientos necesarios mediante identificación electónica en la web de la AEAT y en la hacienda foral correspondiente indicando el CIF B00000000 de Nubeclara Sistemas.\n\n¿Está de acuerdo?",
				"Sí",
				"No",
				Dialogs.WARNING
			));
		});
	}


	private void buildForm() {
		FormPanel form = new FormPanel();
		form.setBorder(new EmptyBorder(1, 2, 4, 1));
		form.append("Nombre del fichero:");
		form.append(owner.nameField);
		form.append("Contraseña (opcional):");
		form.append(owner.passwordField);
		form.addGap(4);
		form.append(owner.signCheck);
		getContentPane().add(form);
	}


	/**
	 * Accept goes ahead only when the owner panel passes validation.
	 */
	@Override
	public boolean confirm()
	{	return Validator.validate(getOwnerPanel());
	}

	@Override
	public void accept() throws IOException, SQLException
	{	super.accept();
		getOwnerPanel().refresh();
	}

	@Override
	public void save()
	{	owner.saveToDatabase();
		owner.onLoadComplete();
	}

	@Override
	public void showMenu() throws IOException, SQLException
	{	if (owner.keystoreField.getObject() == null) {
			owner.importCertificate();
			return;
		}
		StringBuilder c = new StringBuilder();
		for (int i=0; i<30; i++) {
			c.append(' ');
		}
		String detailsLabel = "Detalles del certificado";
		String importLabel = "Importar certificado" + c;
		String exportLabel = "Exportar certificado";
		String deleteLabel = "Borrar certificado";
		// The menu is built once and kept on the owner. The labels compared below must match those
		// added here exactly, including the import label's 30 trailing spaces.
		if (owner.optionMenu == null) {
			owner.optionMenu = new PopupMenu(getOwnerPanel(), "Certificado digital - Menú");
			owner.optionMenu.addItem(detailsLabel);
			owner.optionMenu.addItem(importLabel);
			owner.optionMenu.addItem(exportLabel);
			owner.optionMenu.addItem(deleteLabel);
		}
		Object option = owner.optionMenu.choose();
		if (detailsLabel.equals(option)) {
			owner.showCertificateInfo();
		}
		else if (importLabel.equals(option)) {
			owner.importCertificate();
		}
		else if (exportLabel.equals(option)) {
			owner.exportCertificate();
		}
		else if (deleteLabel.equals(option)) {
			owner.deleteCertificate();
		}
	}

}
