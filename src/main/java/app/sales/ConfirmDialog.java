/*
 * Modal confirmation shown before a VAT record update, with checkboxes to choose which linked
 * records are updated as well; name is what the other linked records are called in the message and
 * checkbox. Pressing Accept sets the accepted flag and closes the dialog. The choice is exposed
 * through isAccepted and the two package-visible checkboxes.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * Diálogo para confirmación de actualización de IVA.
 */
@SuppressWarnings("serial")
class ConfirmDialog extends BaseDialog2 {
	
	private boolean accepted;
	
	CheckBox updateAsientoButton;
	
	CheckBox updateOtherButton;	
	
	final BaseEditForm parent;
	
	/**
	 * @param name nombre de los otros registros vinculados al registro de iva.
	 */ 
	ConfirmDialog(BaseEditForm parent, String name) {
		super(parent.getOwnerWindow(), "Atención", true);
		this.parent = parent;
		setResizable(false);
		updateAsientoButton = new CheckBox("Actualizar asiento");
		updateOtherButton = new CheckBox("Actualizar " + name);
		ToolButton2 accept = new ToolButton2(Icons.ACCEPT);
		UiUtils.setAction(accept, "Aceptar", e -> {
			accepted = true;
			closeDialog();
		});
		JToolBar toolbar = new JToolBar();
		toolbar.setBorder(new EmptyBorder(8, 7, 4, 7));
		toolbar.setFloatable(false);
		toolbar.setBorderPainted(true);
		toolbar.add(accept);
		toolbar.add(new JLabel("  Aceptar"));
		setToolBar(toolbar);
		FormPanel panel = new FormPanel();
		Border border = new CompoundBorder(new EmptyBorder(0, 5, 5, 5), new PanelBorder());
		panel.setBorder(border);
		// Debug mode shows both checkboxes and mentions the entry in the message. Otherwise only
		// the other-records checkbox is added, so the entry checkbox exists but is not displayed.
		if (AccountingParams.isDebugMode()) {
			MessageLabel label = new MessageLabel("La actualizaci\u00f3n de un registro de IVA\n"
									+ "implica la modificaci\u00f3n del asiento y\n" 
										+ "de los " + name + " asociados.");
			label.setFont(UiUtil.MESSAGE_FONT);
			panel.addRow(label);
			panel.addGap(6);
			panel.addRow(updateAsientoButton);
			panel.addRow(updateOtherButton);
		}
		else {
			MessageLabel label = new MessageLabel("La actualizaci\u00f3n de un registro de IVA implica\n"
									+ "la modificaci\u00f3n de los " + name + " asociados.");
			label.setFont(UiUtil.MESSAGE_FONT);
			panel.addRow(label);
			panel.addGap(6);
			panel.addRow(updateOtherButton);
		}
		getContentPane().add(toolbar, BorderLayout.NORTH);
		getContentPane().add(panel, BorderLayout.CENTER);
		pack();
	}
	
	
	@Override
	public void onClose() {
		// Focus goes to whichever checkbox is first in the current layout, and the accepted flag
		// is cleared before the base close runs.
		UiUtil.requestFocus(AccountingParams.isDebugMode() 
														? updateAsientoButton : updateOtherButton);
		accepted = false;
		super.onClose();
	}
	
	
	final boolean isAccepted() {
		return accepted;
	}

}
