/*
 * Adds two columns to CAJASPV for a scale connection, the 40-character address BALANZADIR and the
 * integer port BALANZAPTO, then attaches a COMMENT ON text to each.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class CashRegisterScaleMigration extends MigrationStep {

  @Override
  public void migrate() throws SQLException {
    try (Statement s = createStatement()) {
      s.executeUpdate("ALTER TABLE CAJASPV (ADD 31 BALANZADIR CHAR(40),ADD 32 " +
        "BALANZAPTO INTEGER)");
      s.executeUpdate("COMMENT ON CAJASPV.BALANZADIR IS 'Balanza: dirección IP'");
      s.executeUpdate("COMMENT ON CAJASPV.BALANZAPTO IS 'Balanza: puerto'");
    }
  }

}
