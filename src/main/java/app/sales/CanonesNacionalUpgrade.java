package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Añade a CANONES el campo NACIONAL, que indica si el canon se aplica
 * sólo en el ámbito nacional.
 */
public class CanonesNacionalUpgrade extends MigrationStep {

  @Override
  public void migrate() throws SQLException {
    try (Statement statement = createStatement()) {
      addCanonesNacionalColumn(statement);
    }
  }

  private void addCanonesNacionalColumn(Statement statement) throws SQLException {
    statement.executeUpdate("ALTER TABLE CANONES (ADD 6 NACIONAL BIT NOT NULL)");
    statement.executeUpdate("COMMENT ON CANONES.NACIONAL IS 'Ámbito: sólo nacional'");
    // Existing fees are marked as not restricted to national scope, filling the new NOT NULL
    // column.
    statement.executeUpdate("UPDATE CANONES SET NACIONAL=FALSE");
  }

}
