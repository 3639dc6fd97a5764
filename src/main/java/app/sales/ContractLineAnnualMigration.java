/*
 * Adds a non-null ANUAL BIT column to CTOSLIN and CTOSLINANT, each with its own number, and sets
 * it to FALSE on every existing row so the NOT NULL column is filled.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class ContractLineAnnualMigration extends MigrationStep {

  @Override
  public void migrate() throws SQLException {
    try (Statement s = createStatement()) {
      addAnnualColumn(s, "CTOSLIN", 6);
      addAnnualColumn(s, "CTOSLINANT", 4);
    }
  }

  private void addAnnualColumn(Statement s, String tableName, int num) throws SQLException {
    s.executeUpdate("ALTER TABLE " + tableName + " (ADD " + num + " ANUAL BIT NOT NULL)");
    s.executeUpdate("UPDATE " + tableName + " SET ANUAL=FALSE");
  }

}
