package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Step 8.1.3.1: creates the balances of the accounting plan (BALANCES and their epigraphs) with
 * the accounting procedure that also installs them on a new schema (see SchemaInstaller).
 */
class Upgrade8131 extends MigrationStep {

    @Override
    public void migrate() throws SQLException {
	createBalances(this);
    }

    /** Creates the balances on the connection of a step; a failure is left to the caller. */
    static void createBalances(MigrationStep step) throws SQLException {
	try (Statement st = step.createStatement()) {
	    st.executeUpdate("CALL NIC_CREAR_BALANCES");
	}
    }
}
