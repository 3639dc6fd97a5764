/*
 * Binds a set of key fields of a DataRow to a database lookup that fills in the remaining
 * dependent fields. targetContext keeps the values of the last load. tryApply compares the current
 * row with it to decide whether a new query is needed, and loadMatching runs the query and copies
 * the result back. Key TextFields get validators that run applyAndReport. apply is the variant
 * that throws SQLException through @SneakyThrows when nothing is found and an error message is
 * set. The running flag makes calls that arrive while a load is in progress return without doing
 * anything.
 */
package app.sales;

import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JComponent;

import lib.util.ValueSource;
import lib.util.ValueHolder;
import lib.util.TextUtil;
import lombok.SneakyThrows;

class FieldBinder {

	/**
	 * names are the key fields and fields are the dependent ones. fields excludes any column whose
	 * field is a ValueHolder.
	 */
	String names[];
	String fields[];
	/**
	 * Starts out identical to fields and is reassigned with it, so both always hold the same
	 * filtered array.
	 */
	private String fieldSelection[];
	String query;
	private String errorMessage;
	DataRow context;
	/**
	 * Snapshot of the key and dependent values from the last lookup or clear. It is compared with
	 * context to detect edits.
	 */
	private DataRow targetContext;
	private boolean running;

	final JobFrame owner;

	FieldBinder(JobFrame owner, String names, DataRow context, String query, String errorMessage) {
		this.owner = owner;
		this.running = false;
		this.names = TextUtil.splitList(names);
		fields = TextUtil.splitList(context.getOtherNames(this.names));
		fieldSelection = fields;
		this.context = context;
		this.query = query;
		this.errorMessage = errorMessage;

		ArrayList<String> selection = new ArrayList<>();
		for (String field : fields)
			if (!context.isFieldOfType(field, ValueHolder.class))
				selection.add(field);
		// Nothing was filtered out, so a full copy of the row can serve as the snapshot. Otherwise
		// only the key and kept dependent columns are registered.
		if (fields.length == selection.size() )
			targetContext = new DataRow(context);
		else {
			fields = selection.toArray(new String[0]);
			fieldSelection = fields;

			targetContext = new DataRow();
			// Registra primero los campos clave y luego los dependientes.
			for (String field : this.names)
				targetContext.addColumn(field);
			for (String field : fields)
				targetContext.addColumn(field);
		}

		for (int i = 0; i < this.names.length; i++) {
			// Only the validator of the last key field shows the "not found" dialog, so partially
			// typed keys don't raise it.
			boolean last = i + 1 == this.names.length;
			ValueSource field = this.context.getField(this.names[i]);
			if (field instanceof TextField) {
				((TextField) field).setValidatorEnabled(true);
				((TextField) field).setValidator((Boolean accept) -> {
					boolean ok;
					try {
						// Any failure in the lookup is shown to the user and rejects the input,
						// rather than propagating out of the validator.
						ok = applyAndReport();
					} catch (AssertionError | Exception e) {
						owner.showError(e);
						return false;
					}
					if (accept && !ok && last && this.errorMessage != null) {
						Dialogs.showMessage(owner, "Error", "No se ha encontrado: " + this.errorMessage, "Aceptar", Dialogs.ERROR);
						return false;
					}
					return true;
				});
			}
		}

		// Dependent controls are disabled because their values come from the lookup.
		for (String field : fields) {
			ValueSource control = this.context.getField(field);
			if (control instanceof JComponent)
				((JComponent) control).setEnabled(false);
		}
	}

	private boolean hasMissingFields() {
		for (String field : names)
			if (context.getValue(field) == null)
				return true;
		return false;
	}

	/**
	 * Nulls every dependent field and resyncs the snapshot. With an error message and all keys
	 * present, the snapshot's keys are also nulled. tryApply then sees the keys as changed (modid
	 * false) and the dependents as equal (both null, modsel true), so the next call retries the
	 * lookup.
	 */
	private void clearFields() {
		for (String field : fields) {
			assert !context.isFieldOfType(field, ValueHolder.class);
			context.set(field, (Object)null);
		}
		targetContext.copyFrom(context);
		if (errorMessage != null && !hasMissingFields())
			for (String field : names)
				targetContext.set(field, (Object)null);
	}

	private boolean tryApply() {
		if (running)
			return false;

		// Any null key means nothing can be looked up, so the dependents are cleared instead.
		if (hasMissingFields()) {
			clearFields();
			return false;
		}

		// modid is true when the keys still equal the snapshot, and modsel is true when the
		// dependents do. Keys changed with dependents untouched gives false^true, which reloads.
		// Keys untouched with dependents edited gives true^false, which also reloads. If both are
		// unchanged, nothing happens. If both changed, the user's values become the new snapshot
		// and nothing is loaded.
		boolean modid = context.sameValues(targetContext, names);
		boolean modsel = context.sameValues(targetContext, fieldSelection);
		if (!modid && !modsel)
			targetContext.copyFrom(context);
		// With no dependent fields, modsel compares nothing, so only a key change triggers a load.
		if (fields.length == 0)
			return !modid;
		else
			return modid ^ modsel;
	}

	@SneakyThrows
	final void apply() {
		if (!tryApply())
			return;
		try {
			running = true;
			if (!loadMatching()) {
				clearFields();
				if (errorMessage != null)
					throw new SQLException("No se ha encontrado: " + errorMessage);
			}
		} finally {
			running = false;
		}
	}

	/**
	 * Returns false only when a lookup ran and found no matching row. It returns true when no
	 * lookup was needed. After any lookup, the owner's state is refreshed.
	 */
	final boolean applyAndReport() {
		boolean result = true;
		if (tryApply()) {
			try {
				running = true;
				if (!loadMatching()) {
					result = false;
					clearFields();
				}

				owner.refreshState();
			} finally {
				running = false;
			}
		}
		return result;
	}

	/**
	 * Works on a copy of context, so a failed query leaves context untouched. A hit counts only
	 * if, after copying, context holds the row's values for every key and dependent field. The
	 * snapshot is updated only in that case.
	 */
	private boolean loadMatching() {
		DataRow row = new DataRow(context);
		if (SqlHelper.rowExists(owner.getConnection(), query, names, row)) {
			context.copyFrom(row);
			if (context.sameValues(row, names) && context.sameValues(row, fields)) {
				targetContext.copyFrom(row);
				return true;
			}
		}

		return false;
	}
}
