/*
 * Adds the decimal column RSEGURO to CLIENTES and moves each customer's RLIMITE figure into it.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class ClientRiskColumnMigration extends MigrationStep {

  @Override
  public void migrate() throws SQLException {
    try (Statement s = createStatement()) {
      s.executeUpdate("ALTER TABLE CLIENTES (ADD 80 RSEGURO DECIMAL)");
      s.executeUpdate("COMMENT ON CLIENTES.RSEGURO IS 'Riesgo asegurado'");
      // RSEGURO takes the old RLIMITE value and RLIMITE is emptied, so the amount ends up only in
      // the new column.
      s.executeUpdate("UPDATE CLIENTES SET RSEGURO=RLIMITE,RLIMITE=NULL");
    }
  }

}
