/*
 * Lays out the owning dialog's year, cash and taxpayer-type fields and fills the two combos with
 * their option codes. calculate starts a send task with no code, which makes the task create a new
 * mailing from these fields.
 */
package app.sales;

import javax.swing.JComponent;

/**
 * Panel para preparación de envíos de e-mail para el 347.
 */
@SuppressWarnings("serial")
class Mail347PrepPanel extends DataDialog {

	final Mail347PrepDialog dialog;
	
	Mail347PrepPanel(Mail347PrepDialog dialog, AppContext2 c) {	
		super(c, "Preparación del envío de e-mail para 347");
		this.dialog = dialog;
		setReusable(true);
		setDefaultValue(dialog.yearField, dialog.config.getDaysSinceOpening());
		// Taxpayer type maps to R or S; the cash choice maps to null for no cash, F or C.
		dialog.clientTypeCombo.clear();
		dialog.clientTypeCombo.addOption("Clientes", "R");
		dialog.clientTypeCombo.addOption("Proveedores y acreedores", "S");
		dialog.cashCombo.addOption("Sin efectivo", null);
		dialog.cashCombo.addOption("Según forma de pago", "F");
		dialog.cashCombo.addOption("Según cobros", "C");
		initComponents();
	}

	
	private void initComponents() {
		FormPanel p = new FormPanel();
		p.setBorder(new PanelBorder());
		p.addRow("Ejercicio:", dialog.yearField);
		p.addGap(4);
		p.addRow("Efectivo:", dialog.cashCombo);
		p.addGap(4);
		p.addRow("Tipo de sujeto pasivo:", dialog.clientTypeCombo);
		installEnterKey((JComponent) dialog.clientTypeCombo);
		getContentPane().add(p);
	}
	
	
	@Override
	public void calculate() {
		new Mail347SendTask(dialog, null);
	}
	
}
