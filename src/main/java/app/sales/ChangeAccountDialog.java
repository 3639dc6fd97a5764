/*
 * Asks for an origin and a destination account and, after a warning confirmation, creates a
 * ChangeAccountTask that reads both fields from this dialog. Both fields are AccountCombo fields
 * sized to the movement-account digit count and bound to ORIGEN and DESTINO. Both are required,
 * the destination must be full length, and the two accounts must differ.
 */
package app.sales;

import java.sql.SQLException;

import javax.swing.border.EmptyBorder;

/**
 * Cambio de una cuenta de movimiento por otra.
 */

class ChangeAccountDialog extends BaseDialog {
	
	/**
	 * Package-visible so ChangeAccountTask can read the chosen origin account straight from this
	 * dialog.
	 */
	TextField				e_origen;
	private TextField		e_origenDes = new TextField(40);

	TextField				e_destino;
	private TextField		e_destinoDes = new TextField(40);
	
	/**
	 * Kept so ChangeAccountTask can hand it to its own superclass constructor.
	 */
	final AccountChangeParent	parent;

/*----------------------------------------------------------*/

	ChangeAccountDialog(AccountChangeParent parent, int nDigCta) {

		super(parent);
		this.parent = parent;
		
		e_origen = new AccountCombo(nDigCta);
		e_destino = new AccountCombo(nDigCta);
	
		DataRow buf = getParams();
		buf.bind("ORIGEN", e_origen);
		buf.bind("DESTINO", e_destino);
	
		AccountBinder.bind(this, e_origen, e_origenDes,  "Origen");
		AccountBinder.bind(this, e_destino, e_destinoDes, null);
	
	// Validaciones.

		setRequired(e_origen, "Origen");
		setRequired(e_destino, "Destino");
		addValidator(e_destino, () -> {
			// Only a code of exactly nDigCta characters passes. For example, with nDigCta 8 a
			// 4-digit code is rejected as not a movement account.
			if (e_destino.getText().length() != nDigCta)
				throw new SQLException("La cuenta destino debe ser de movimiento.");
		});
		addValidator(e_destino, () -> {
			// Compares the field objects, so picking the same account on both sides is refused.
			if (e_origen.getObject().equals(e_destino.getObject()))
				throw new SQLException("Las cuentas origen y destino deben ser distintas.");
		});

	// Generar la página.

		FormPanel form = new FormPanel();
		form.setBorder(new EmptyBorder(5, 5, 5, 5));
		
		form.addRow("Origen:", e_origen, e_origenDes);
		form.addRow("Destino:", e_destino, e_destinoDes);
		form.addGap(2);
		form.newRow();

		form.append("Pulse");
		form.append(Icons.ACCEPT);
		form.append("para continuar . . .");
		
		getContentPane().add(form);
	}

/*----------------------------------------------------------*/

	@Override
	public void accept() {

		final String msg1 =
			"Se va a proceder a cambiar todas las referencias a la cuenta origen por la cuenta destino.\n\n"
			+ "Es conveniente tener guardada una copia de seguridad del ejercicio actual para que el proceso de cambio de cuenta de movimiento sea reversible.\n\n"
			+ "¿ Desea continuar con el proceso ?";

		if (!Dialogs.confirm(getContext(), "Atención", msg1, "Sí", "No", Dialogs.WARNING))
			return;

		// The task keeps a reference to this dialog to read both account fields, and the dialog is
		// closed only after the task is built.
		new ChangeAccountTask(this);
		
		closeDialog();
	}
}
