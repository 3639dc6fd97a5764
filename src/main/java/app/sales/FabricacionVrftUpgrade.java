/*
 * Schema migration step that adds nullable HORA, HORAFIN and OPERARIO columns to FABRICACION, with
 * OPERARIO referencing OPERARIOS. It then creates the VRFTTPV table linking chain entries to
 * tickets.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Añade hora, hora de fin y operario a FABRICACION y crea la tabla
 * de tickets enviados a VERI*FACTU.
 */
public class FabricacionVrftUpgrade extends MigrationStep {

  @Override
  public void migrate() throws SQLException {
    try (Statement statement = createStatement()) {
      addFabricacionColumns(statement);
      createVrftTpvTable(statement);
    }
  }

  private void addFabricacionColumns(Statement statement) throws SQLException {
    statement.executeUpdate("ALTER TABLE FABRICACION (" +
      "ADD 8 HORAFIN  TIME,ADD 6 OPERARIO INTEGER," +
      "ADD 4 HORA     TIME,ADD FOREIGN KEY (OPERARIO) REFERENCES OPERARIOS)");
  }

  private void createVrftTpvTable(Statement statement) throws SQLException {
    String cadena = "FOREIGN KEY (CADENA) REFERENCES VRFTCAD ON DELETE CASCADE";
    String ticket = "FOREIGN KEY (CODIGO) REFERENCES TICKETS ON DELETE CASCADE";
    // CADENA is the primary key, so each chain entry links to at most one ticket. Deleting the
    // VRFTCAD or TICKETS row removes the link, and the pair CODIGO,CADENA is also declared unique.
    statement.executeUpdate("CREATE TABLE VRFTTPV (CADENA INTEGER NOT NULL," +
      "CODIGO INTEGER NOT NULL,PRIMARY KEY (CADENA),"+ cadena + ',' + ticket +
      ",UNIQUE (CODIGO,CADENA))");
    statement.executeUpdate("COMMENT ON VRFTTPV IS 'VERI*FACTU: tickets enviados'");
  }

}
