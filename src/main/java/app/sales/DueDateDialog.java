package app.sales;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XDate;

/** Diálogo para cambiar la fecha de vencimiento de un cobro en una remesa.
*/
class DueDateDialog extends DataDialog {

	private DateField dueDate = new DateField();
	final RemittanceForm remittanceForm;

	DueDateDialog(RemittanceForm parent) {
		super(parent.getContext(), "Remesas - Cambio de fecha de vencimiento");
		this.remittanceForm = parent;
		setLabel(dueDate, "Fecha de vencimiento");

		// Rejects a due date earlier than the remittance header date. The same date is accepted.
		addTask(dueDate, () -> {
			try {
				XDate d1 = dueDate.getDate();
				XDate d0 = remittanceForm.remittanceEditor.date.getDate();
				if (d1.compareTo(d0) < 0) {
					throw new SQLException("La fecha de vencimiento no puede ser anterior a la de la remesa.");
				}
			}
			catch (Throwable t) {
				// Lets the checked SQLException leave a lambda that cannot declare it.
				throw sneakyThrow(t);
			}
		});

		// Prepara el panel
		FormPanel panel = new FormPanel();
		panel.setBorder(new PanelBorder());
		panel.addRow("Nueva fecha de vencimiento:", dueDate);
		getContentPane().add(panel);
	}

	@Override
	public void open() {
		// Preloads the due date of the effect currently selected in the effects grid.
		dueDate.setObject(remittanceForm.effectsForm.dueDateField.getObject());
		super.open();
	}

	/** Modifica la fecha de vencimiento en el cobro situado en
	el registro actual del subformulario de efectos.
	*/
	@Override
	public void onCalculate() {
		// Both tables are updated with the same effect key and date. The second update runs only
		// if the first succeeded.
		try (
		PreparedStatement st1 = getConnection().prepareStatement("UPDATE COBROS SET FECHAVEN=? WHERE CODIGO=?");
		PreparedStatement st2 = getConnection().prepareStatement("UPDATE COBROSREM SET FECHAVEN=? WHERE COBRO=?") ) {
			// Obtiene la clave del efecto actual
			Integer cobro = (Integer) remittanceForm.effectsForm.effectId.getObject();
			// Obtiene la nueva fecha de vencimiento
			XDate dueDate2 = dueDate.getDate();
			// Actualiza la fecha de vencimiento en la tabla de cobros
			bindAndExecute(st1, cobro, dueDate2);
			// Replica el cambio en la tabla de cobros de remesas.
			bindAndExecute(st2, cobro, dueDate2);
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	private void bindAndExecute(PreparedStatement st, Integer cobro, XDate dueDate2) throws SQLException {
		st.setObject(1, dueDate2);
		st.setObject(2, cobro);
		// Zero rows affected means the effect was not found and is treated as a failure.
		if (st.executeUpdate() == 0) {
			throw new SQLException();
		}
	}

	// Relanza la excepción sin declararla.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast to T does nothing at runtime, so any checked exception escapes
		// undeclared. The return type lets callers write "throw sneakyThrow(t)".
		throw (T) thrown;
	}
}
