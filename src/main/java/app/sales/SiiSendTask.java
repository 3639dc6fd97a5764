/*
 * Runs SII_RUN with the company name and tax id from the context plus the send options chosen on
 * the page, and shows each returned row as progress.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

class SiiSendTask extends TaskBase {
private boolean firstSend;
private String commType;
private String tableName;
private String serie;
private XArray keys;
final SiiSendFrame owner;

SiiSendTask(SiiSendFrame o, boolean first, String type,
		String table, String s, XArray k) {
	super(o);
	owner = o;
	this.firstSend = first;
	this.commType = type;
	this.tableName = table;
	this.serie = s;
	this.keys = k;
}

@Override
public void execute() throws SQLException {
	try {
	final String sql = "CALL SII_RUN (?,?,?,?,?,?,?)";
	try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
		int index = 1;
		statement.setObject(index++, owner.context.getName());
		statement.setObject(index++, owner.context.getTaxId());
		statement.setObject(index++, Boolean.valueOf(firstSend));
		statement.setObject(index++, commType);
		statement.setObject(index++, tableName);
		statement.setObject(index++, serie);
		// Null keys mean no rows were picked on the page.
		statement.setObject(index++, keys);

		ResultSet rs = statement.executeQuery();
		while (isRunning() && rs.next()) {
			showProgress(rs.getString(1));
		}

		// Also reached when the loop ends because the task was stopped, while an exception skips
		// the refresh.
		owner.scheduleRefresh();
	}
	}
	finally {
	// Cleared in finally, so a failed send does not block later ones.
	owner.sending = false;
}
}

}
