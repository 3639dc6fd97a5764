package app.sales;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The parameters of the open company year that the management windows use: the general ones
 * (company, dates, VAT, currency) are those of the accounting.
 */
public class ManagementParams {

    private final AccountingParams generalParams;

    public ManagementParams(Connection connection) throws SQLException {
	generalParams = new AccountingParams(connection);
    }

    public ManagementParams(AppContext2 context) throws SQLException {
	this(context.getConnection());
    }

    public AccountingParams getGeneralParams() {
	return generalParams;
    }
}
