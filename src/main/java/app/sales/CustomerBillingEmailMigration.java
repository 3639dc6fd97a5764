/*
 * Adds a 120-character COBROMAIL column to CLIENTES and attaches a descriptive comment to it.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class CustomerBillingEmailMigration extends MigrationStep {

  @Override
  public void migrate() throws SQLException {
    try (Statement s = createStatement()) {
      s.executeUpdate("ALTER TABLE CLIENTES (ADD 75 COBROMAIL CHAR(120))");
      s.executeUpdate("COMMENT ON CLIENTES.COBROMAIL IS 'e-mail para cobros'");
    }
  }

}
