/*
 * Form-backed ValueTask driven by a TableDefinition, which supplies the table, key fields,
 * caption, order and default filter. execute runs the base task and refreshes the host. It then
 * defers complete() to the Swing event thread while a BusyToken stays held. apply saves the row
 * through the definition and completes the task when the save modified anything. open shows the
 * row in a form titled from the definition.
 */
package app.sales;

import java.awt.EventQueue;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;

class FormTask extends ValueTask {

	final JobFrame host;
	TableDefinition config;
	private boolean confirm;

	FormTask(JobFrame host, String action, NavigationControls navigation, QueryBuilder query, DataRow context, TableDefinition config, boolean confirm, String filter) {
		// An explicit filter overrides the definition's own filter for this task.
		super(host, action, navigation, true, false, true, query, config.getTable(), context, config.getKeyFields(), config.getCaption(action), config.getOrder(), filter != null ? filter : config.getFilter());
		this.host = host;
		this.config = config;
		this.confirm = confirm;
	}

	@Override
	public void execute() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		super.execute();
		host.refreshState();
		// The token is released in the deferred runnable's finally, so it lasts until complete()
		// has run on the event thread, even when complete() fails.
		BusyToken indicator = new BusyToken(host.getContext());
		EventQueue.invokeLater(() -> {
			try {
				complete();
			} catch (AssertionError | Exception e) {
				host.showError(e);
			} finally {
				indicator.release();
			}
		});
	}

	@Override
	public void apply() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		// The task's filter is set on the shared definition only for the duration of save. The
		// finally restores the definition's previous filter even when save throws.
		String oldFilter = getFilter();
		String newFilter = config.getFilter();
		if (oldFilter != null) {
			config.setFilter(oldFilter);
		}
		try {
			config.save(getQuery(), getRow(), confirm);
		} finally {
			if (oldFilter != null) {
				config.setFilter(newFilter);
			}
		}
		if (config.isModified()) {
			host.reset();
			complete();
		}
	}

	@Override
	public void open() {
		DataRow data = getRow();
		String title = config.getTitle(data);
		host.getContext().openForm(title, data);
	}
}
