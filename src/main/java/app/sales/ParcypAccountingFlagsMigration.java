/*
 * Adds the CASIENTOS and PASIENTOS flags to PARCYP. Both are turned on for existing rows, so
 * entries stay enabled for both collections and payments.
 */
package app.sales;

import java.sql.SQLException;

public class ParcypAccountingFlagsMigration extends MigrationStep {

  @Override public void migrate() throws SQLException {
    try (var st = createStatement()) {
      st.executeUpdate("ALTER TABLE PARCYP (ADD 10 PASIENTOS BIT NOT NULL,ADD 5  CASIENTOS BIT NOT NULL)");
      st.executeUpdate("COMMENT ON PARCYP.CASIENTOS IS 'Cobros: registrar asientos'");
      st.executeUpdate("COMMENT ON PARCYP.PASIENTOS IS 'Pagos: registrar asientos'");
      st.executeUpdate("UPDATE PARCYP SET CASIENTOS=TRUE,PASIENTOS=TRUE");
    }
  }

}
