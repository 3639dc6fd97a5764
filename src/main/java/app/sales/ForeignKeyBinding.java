package app.sales;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.function.Function;

import javax.swing.JComponent;

import lib.util.DateTimeField;
import lib.util.ValueSource;
import lib.util.TextUtil;

class ForeignKeyBinding
{
	String[] keyNames;
	String[] dependentNames;
	private String[] filteredDependentNames;
	String procedureName;
	private String notFoundName;
	//current values of the key and dependent fields
	DataRow values;
	//values of the last completed lookup
	DataRow targetValues;
	private boolean running;
	final DataDialog dialog;

	/**
	 * Binds the key fields of the row to a lookup procedure
	 * that fills the remaining fields of the row.
	 * @param keys the key field names
	 * @param row the fields of the binding
	 * @param procedureName the procedure used for the lookup
	 * @param message the name shown when nothing is found, or null
	 */
	ForeignKeyBinding(DataDialog dialog, String keys, DataRow row, String procedureName, String message)
	{
		this.dialog = dialog;
		running = false;
		this.keyNames = TextUtil.splitList(keys);
		dependentNames = TextUtil.splitList(row.getOtherNames(keyNames));
		filteredDependentNames= dependentNames;
		this.values = row;

		this.procedureName = procedureName;
		this.notFoundName = message;

		// Date/time fields are never dependents. When any is dropped, targetValues holds only the
		// key and remaining names rather than the row's fields.
		ArrayList list = new ArrayList();
		for(String name : dependentNames)
		{
			if(!values.isFieldOfType(name, DateTimeField.class))
				list.add(name);
		}

		if(dependentNames.length == list.size())
		{
			targetValues = new DataRow(row);
		}
		else
		{
			dependentNames = (String[]) list.toArray(new String[0]);
			filteredDependentNames = dependentNames;

			targetValues = new DataRow();
			for(String name : keyNames)
			{
				targetValues.addColumn(name);
			}
			for(String name : dependentNames)
			{
				targetValues.addColumn(name);
			}
		}

		for(int index = 0; index < keyNames.length; index++)
		{
			// Only the last key field reports a failed lookup.
			final boolean isLast = index + 1 == keyNames.length;

			ValueSource field = values.getField(keyNames[index]);
			if(field instanceof TextField)
			{
				((TextField) field).setValidatorEnabled(true);
				((TextField) field).setValidator((Function<Boolean, Boolean>)flag ->
				{
					boolean matching;
					try
					{
						matching = execute();
					}
					catch(AssertionError | Exception ex)
					{
						dialog.handleError(ex);
						return false;
					}

					// The error dialog is shown only when flag is set, the lookup found nothing,
					// this is the last key and a not-found name exists. Otherwise the input is
					// accepted.
					if(!flag || matching || !isLast || notFoundName == null) return true;

					Dialogs.showMessage(dialog, "Error", "No se ha encontrado: " + notFoundName, "Aceptar", Dialogs.ERROR);
					return false;
				});
			}
		}

		//the looked up fields are not editable
		for(String name : dependentNames)
		{
			ValueSource field = values.getField(name);
			if(field instanceof JComponent)
			{
				((JComponent) field).setEnabled(false);
			}
		}
	}

	/**
	 * Checks if a key field has no value.
	 *
	 * @return true if any key field has no value
	 */
	private boolean hasMissingKey()
	{
		for(String key : keyNames)
		{
			if(values.getValue(key) == null)
				return true;
		}
		return false;
	}

	private void clearDependents()
	{
		for(String key2 : dependentNames)
		{
			assert !values.isFieldOfType(key2, DateTimeField.class);
			values.set(key2, null);
		}

		targetValues.copyFrom(values);
		// With a not-found name and all keys present, the target keys are blanked so the next
		// check sees the keys as changed and looks up again.
		if(notFoundName != null && !hasMissingKey())
		{
			for(String key2 : keyNames)
			{
				targetValues.set(key2, null);
			}
		}
	}

	private boolean canRun()
	{
		//not reentrant
		if(running)
			return false;

		if(hasMissingKey())
		{
			clearDependents();
			return false;
		}

		// c1 means the keys equal the last lookup; c2 means the dependents do. A lookup runs when
		// exactly one holds. If both differ, the target is resynced and nothing runs; if both
		// hold, nothing runs.
		boolean c1 = values.sameValues(targetValues, keyNames);
		boolean c2 = values.sameValues(targetValues, filteredDependentNames);

		if(!c1 && !c2)
		{
			targetValues.copyFrom(values);
		}

		//true when exactly one of both comparisons holds
		return c1^c2;
	}

	final void runProcedure()
	{
		try
		{
			if(!canRun())
				return;

			try
			{
				// Guards against re-entry, since execute refreshes all bindings, including this
				// one.
				running = true;

				if(!callProcedure())
				{
					clearDependents();

					String message;
					// Without a not-found name, a failed lookup only clears the dependents.
					if((message = notFoundName) != null)
						throw new SQLException("No se ha encontrado: " + message);
				}
			}
			finally
			{
				running = false;
			}
		}
		catch(Throwable ex)
		{
			throw sneakyThrow(ex);
		}
	}

	/**
	 * Runs the lookup if needed and refreshes the foreign keys of the dialog.
	 *
	 * @return false if a lookup found no matching record
	 */
	final boolean execute()
	{
		boolean success = true;
		if(canRun())
		{
			try
			{
				running = true;
				if(!callProcedure())
				{
					success = false;
					clearDependents();
				}

				// Other bindings are refreshed because the filled fields may be their keys.
				dialog.refreshForeignKeys();
			}
			finally
			{
				running = false;
			}
		}
		return success;
	}

	private boolean callProcedure()
	{
		// The lookup writes into a copy. It counts as found only if the keys and dependents match
		// after copying back, and only then is targetValues updated.
		DataRow row = new DataRow(values);
		if(SqlHelper.rowExists(dialog.connection, procedureName, keyNames, row))
		{
			values.copyFrom(row);
			if(values.sameValues(row, keyNames))
			{
				if(values.sameValues(row, dependentNames))
				{
					targetValues.copyFrom(row);
					return true;
				}
			}
		}
		return false;
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T)thrown;
	}
}
