/*
 * Migration step that runs the menu, schema and view sync with the owning upgrade's menu catalog.
 */
package app.sales;

import java.sql.SQLException;

class UpgradeRunner extends MigrationStep {

	final DatabaseUpgrade869 owner;

	UpgradeRunner(DatabaseUpgrade869 owner) {
		this.owner = owner;
	}


	@Override
	public void migrate() throws SQLException {
		DatabaseUpgrade869.syncMenuCodes(getConnection(), owner.createMenuCatalog());
	}

}
