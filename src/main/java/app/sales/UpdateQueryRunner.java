package app.sales;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Runs the procedure of a process (QueryTask) that gives no rows, as StringQueryRunner runs one
 * that gives its messages as rows, and then reports the message given.
 */
class UpdateQueryRunner extends TaskBase {
    final QueryTask task;
    private final String done;

    UpdateQueryRunner(QueryTask task, String done) {
	super(task);
	this.task = task;
	this.done = done;
    }

    @Override
    public void execute() throws SQLException {
	try (PreparedStatement statement = task.prepareQuery(getConnection())) {
	    statement.executeUpdate();
	}
	addMessage(done);
    }
}
