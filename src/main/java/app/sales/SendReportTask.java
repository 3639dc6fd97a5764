/*
 * Task whose execute runs UpdateRunner with the given updater's context and its updater field.
 */
package app.sales;

import java.sql.SQLException;

class SendReportTask extends TaskBase {

final DatabaseUpdate updater;

SendReportTask(DatabaseUpdate updater) {
	super(updater);
	this.updater = updater;
}

@Override
public void execute() throws SQLException {

	UpdateRunner.run(updater.getContext(), null, updater.updater);
}
}
