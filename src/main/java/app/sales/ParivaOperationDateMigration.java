/*
 * Adds a PARIVA flag for using the operation date in input VAT. Existing rows are set FALSE.
 */
package app.sales;

import java.sql.SQLException;

public class ParivaOperationDateMigration extends MigrationStep {

  @Override public void migrate() throws SQLException {
    try (var st = createStatement()) {
      st.executeUpdate("ALTER TABLE PARIVA (ADD 31 FECHAOPE BIT NOT NULL)");
      st.executeUpdate("COMMENT ON PARIVA.FECHAOPE IS 'Usar fecha de operación en IVA soportado'");
      st.executeUpdate("UPDATE PARIVA SET FECHAOPE=FALSE");
    }
  }

}
