/*
 * Modal dialog that asks for the certificate password when none is stored; calculate passes the
 * typed characters straight to the owner, which shows the details or reports the error.
 */
package app.sales;

import javax.swing.JComponent;

class CertificatePasswordDialog extends DataDialog
{	private PasswordField passwordInput = new PasswordField(20);
	final DigitalCertificateConfig owner;

	CertificatePasswordDialog(DigitalCertificateConfig owner) {
		super(owner.getMainFrame(), "Certificado digital - Detalles");
		this.owner = owner;
		setModal(true);
		FormPanel form = new FormPanel();
		form.setBorder(new PanelBorder());
		form.addRow("Contraseña:", passwordInput, Icons.PASSWORD);
		getContentPane().add(form);
		installEnterKey((JComponent) passwordInput);
	}


	/**	Muestra los datos del certificado usando la contraseña indicada.
	*/
	@Override
	public void calculate()
	{	owner.showCertificateDetails(passwordInput.getPassword());
	}

}
