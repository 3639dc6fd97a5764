/*
 * Moves all customers of the representative shown in the editor to another representative. A
 * lookup field picks the target, and a task rejects an empty choice or the same code. isAcceptable
 * asks the user to confirm. onCalculate locks the CLIENTES table, rewrites REPRESENTANTE and
 * reports how many rows changed.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.border.EmptyBorder;

class RepresentativeAssignDialog extends DataDialog {

	private TextField representativeLookup;

	private TextField representativeName;

	final RepresentativeEditor editor;

	RepresentativeAssignDialog(RepresentativeEditor owner) {
		super(owner.getContext(),
				"Asignación de clientes a otro representante");
		this.editor = owner;
		// Lookup width follows the accounting level limit, as the form's own code field does.
		this.representativeLookup = new LookupField(owner.accounting.getLevelLimit());
		this.representativeName = new TextField(40);
		initComponents();
		applyDependencies();
	}

	private void initComponents() {
		Dictionaries.bind(this, representativeLookup, representativeName,
				"REPRESENTANTES", "Representante");
		// Both checks compare against the CODIGO of the row in the editor's detail panel at
		// validation time.
		addTask(representativeLookup, () -> {
			Integer editorCode = editor.detailPanel.getRow()
					.getInteger("CODIGO");
			Integer selected = (Integer) representativeLookup.getObject();
			if (selected == null)
				throw new ValidationException("Representante");
			if (editorCode.equals(selected))
				throw new SQLException("El representante debe ser distinto.");
		});
	}

	private void applyDependencies() {
		FormPanel group = new FormPanel();
		group.setBorder(new EmptyBorder(2, 2, 2, 2));
		group.addRow("Representante al que asignar los clientes:",
				representativeLookup, representativeName);
		getContentPane().add(group);
	}

	@Override public boolean isAcceptable() {
		Integer editorCode = editor.detailPanel.getRow()
				.getInteger("CODIGO");
		Integer selected = (Integer) representativeLookup.getObject();
		// Returns false when the user picks Cancelar, so nothing is updated.
		return Dialogs.confirm(this,
				getTitle(), "¿Desea asignar los clientes del representante " + editorCode +
				" al representante " + selected + "?",
				"Aceptar",
				"Cancelar",
				Dialogs.QUESTION);
	}

	@Override public void onCalculate() {
		try {
			Integer editorCode = editor.detailPanel.getRow()
					.getInteger("CODIGO");
			Integer selected = (Integer) representativeLookup.getObject();
			try (Statement statement = getConnection().createStatement();
					PreparedStatement updateStatement = getConnection().prepareStatement("UPDATE CLIENTES SET REPRESENTANTE=? WHERE REPRESENTANTE=?")) {
				// The exclusive lock is taken on the same connection before the update runs.
				statement.executeUpdate("LOCK TABLE CLIENTES IN EXCLUSIVE MODE");
				updateStatement.setObject(1, selected);
				updateStatement.setObject(2, editorCode);
				// The count is the number of customers moved; zero if the current representative
				// had none.
				int updatedRows = updateStatement.executeUpdate();
				Dialogs.showMessage(getAppContext(), getTitle(),
						"Se han asignado " + updatedRows + " clientes al representante " +
										selected + ".",
						"Aceptar",
						Dialogs.INFORMATION);
			}
		} catch (Throwable thrown) {
			// Any failure, checked or not, is rethrown unchanged without wrapping.
			throw sneakyThrow(thrown);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
