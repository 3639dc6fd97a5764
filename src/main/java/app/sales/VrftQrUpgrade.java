/*
 * Schema migration step that adds a NOT NULL VRFTQR text column to FORVENFAC and to FORTICKETS. It
 * comments each as the tax QR code and fills every existing row with the text 'QR tributario'.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Código QR tributario.
 */
public class VrftQrUpgrade extends MigrationStep {

  @Override
  public void migrate() throws SQLException {
    try (Statement statement = createStatement()) {
      addVrftQrToForVenFac(statement);
      addVrftQrToForTickets(statement);
    }
  }

  private void addVrftQrToForVenFac(Statement statement) throws SQLException {
    statement.executeUpdate("ALTER TABLE FORVENFAC (" +
      "ADD 107 VRFTQR CHAR(30) NOT NULL)");
    statement.executeUpdate("COMMENT ON FORVENFAC.VRFTQR IS " +
      "'QR tributario para VERI*FACTU'");
    // Every existing row gets this text right after the NOT NULL column is added.
    statement.executeUpdate("UPDATE FORVENFAC SET VRFTQR='QR tributario'");
  }

  private void addVrftQrToForTickets(Statement statement) throws SQLException {
    statement.executeUpdate("ALTER TABLE FORTICKETS (" +
      "ADD 33 VRFTQR CHAR(30) NOT NULL)");
    statement.executeUpdate("COMMENT ON FORTICKETS.VRFTQR IS " +
      "'QR tributario para VERI*FACTU'");
    statement.executeUpdate("UPDATE FORTICKETS SET VRFTQR='QR tributario'");
  }

}
