/*
 * Runs IVASOP_RENUMERAR for the year in the frame's year field and shows each returned text and
 * date as progress, until the rows end or the task stops.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class VatRenumberTask extends TaskBase {
final VatRenumberFrame owner;

VatRenumberTask(VatRenumberFrame o) {
	super(o);
	owner = o;
}

@Override
public void execute() throws SQLException {
	final String sql = "CALL IVASOP_RENUMERAR (?)";
	try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
		statement.setObject(1, owner.yearField.getObject());
		ResultSet rs = statement.executeQuery();

		while (isRunning() && rs.next()) {
			showProgress("Realizado hasta:  " + rs.getString(1) + " : " + rs.getDate(2));
		}
	}
}

}
