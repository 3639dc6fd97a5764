/*
 * Only documents the TIPO codes of REMESAS (C, D and G); no data changes.
 */
package app.sales;

import java.sql.SQLException;

public class RemesasTipoCommentMigration extends MigrationStep {

  @Override public void migrate() throws SQLException {
    try (var st = createStatement()) {
      st.executeUpdate("COMMENT ON REMESAS.TIPO IS 'C: al cobro, D: al descuento, G: gestión de cobro'");
    }
  }

}
