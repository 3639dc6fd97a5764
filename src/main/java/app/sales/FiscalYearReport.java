package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Creates the year that the dialog asks for with the procedure of the dialog's owner (a company's
 * first year, or one more year), passing the company, the movement level, the opening and last
 * dates and the year; each message that the procedure returns is reported.
 */
class FiscalYearReport {

    FiscalYearReport(CompanyFilterDialog dialog) {
	AppContext2 context = dialog.getContext();
	dialog.runTask(() -> {
	    Connection connection = dialog.getConnection();
	    try (PreparedStatement ps = connection.prepareStatement("CALL " + dialog.owner.name + " (?,?,?,?,?)")) {
		ps.setObject(1, dialog.company.getObject());
		ps.setObject(2, dialog.movementLevel.getObject());
		ps.setObject(3, dialog.startDate.getDate());
		ps.setObject(4, dialog.endDate.getDate());
		ps.setObject(5, dialog.year.getObject());
		try (ResultSet rs = ps.executeQuery()) {
		    while (rs.next()) {
			context.getLogStream().println(rs.getString(1));
			context.showStatus(rs.getString(1));
		    }
		}
	    }
	    connection.commit();
	});
    }
}
