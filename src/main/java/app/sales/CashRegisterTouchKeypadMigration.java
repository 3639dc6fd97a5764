/*
 * Adds the non-null BIT column TACTILNUM to CAJASPV, documents it, and turns it on for existing
 * rows.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class CashRegisterTouchKeypadMigration extends MigrationStep {

  @Override
  public void migrate() throws SQLException {
    try (Statement s = createStatement()) {
      s.executeUpdate("ALTER TABLE CAJASPV (ADD 31 TACTILNUM BIT NOT NULL)");
      s.executeUpdate("COMMENT ON CAJASPV.TACTILNUM IS 'Teclado numérico táctil'");
      // Every existing cash register row is set to TRUE, so the new NOT NULL column holds a value
      // everywhere.
      s.executeUpdate("UPDATE CAJASPV SET TACTILNUM=TRUE");
    }
  }

}
