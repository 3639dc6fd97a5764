/*
 * Runs ASIENTOS_RENUMERAR and shows each returned number and date as progress, keeping the frame's
 * started flag true for the whole run.
 */
package app.sales;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lib.util.XDate;

class SeatRenumberTask extends TaskBase
{
final SeatRenumberFrame owner;

SeatRenumberTask(SeatRenumberFrame o)
{
super(o);
owner = o;
}

@Override
public void execute() throws SQLException
{
owner.started = true;
try {
	try (Statement s = getConnection().createStatement())
		{
		ResultSet rs = s.executeQuery("CALL ASIENTOS_RENUMERAR");
		while (isRunning() && rs.next())
			showProgress("Realizado hasta:  " + rs.getInt(1) + " : "
					+ ((XDate)rs.getDate(2)).getDMY());
		}
	}
	finally {
	// Cleared in finally, so a failed or stopped run still lets the frame open again.
	owner.started = false;
}
}

}
