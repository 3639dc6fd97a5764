/*
 * Adds a non-null INVISIBLE BIT column to COMPEDLIN and VENPEDLIN, each with its own number.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class OrderLineVisibilityMigration extends MigrationStep {

  @Override
  public void migrate() throws SQLException {
    try (Statement s = createStatement()) {
      addInvisibleColumn(s, "COMPEDLIN", 22);
      addInvisibleColumn(s, "VENPEDLIN", 20);
    }
  }

  private void addInvisibleColumn(Statement s, String tableName, int num) throws SQLException {
    s.executeUpdate("ALTER TABLE " + tableName + " (ADD " + num + " INVISIBLE BIT NOT NULL)");
    // Setting FALSE right after the ALTER gives every existing row a value for the NOT NULL
    // column.
    s.executeUpdate("UPDATE " + tableName + " SET INVISIBLE=FALSE");
  }

}
