/*
 * Ties named fields of the dialog's row to a table definition, so loading or searching a record
 * also updates the dialog. loadRecord lets the base class load, refreshes the dialog's foreign key
 * bindings at once, then defers updateControls to the event queue. runSearch delegates to the
 * table definition and, only on a match, reloads the dialog and updates the controls.
 */
package app.sales;

import java.awt.EventQueue;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;

class DependentAction extends ValueTask
{
	TableDefinition options;
	private boolean reloadOnSuccess;
	final DataDialog dialog;

	DependentAction(DataDialog dialog, String fieldNames, NavigationControls controls, QueryBuilder queryHelper, DataRow rowComponents, TableDefinition definition, boolean doReload)
	{
		super(dialog, fieldNames, controls, true, false, false, queryHelper, definition.getSource(), rowComponents, definition.getColumnNames(), definition.getLabel(fieldNames), definition.getOrder(), definition.getFilter());
		this.dialog = dialog;
		this.options = definition;
		this.reloadOnSuccess = doReload;
	}

	@Override
	public void loadRecord() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException
	{
		super.loadRecord();

		//the foreign keys are refreshed before the controls are updated
		dialog.refreshForeignKeys();

		// The busy token is taken now and released only after the deferred update has finished or
		// failed.
		final BusyToken busy = new BusyToken(dialog.getAppContext());

		EventQueue.invokeLater(() ->
		{
			try
			{
				updateControls();
			}
			catch(AssertionError | Exception ex)
			{
				dialog.handleError(ex);
			}
			finally
			{
				busy.release();
			}
		});
	}

	@Override
	public void runSearch() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException
	{
		options.search(getSearchValue(), getRow(), reloadOnSuccess);
		if(options.isFound())
		{
			dialog.reload();
			updateControls();
		}
	}
}
