/*
 * Schema migration step that drops COMANPDTPAG, then adds nullable integer ZONA and MESA columns
 * to TICKETS, each with a column comment, all through one statement closed when migrate ends.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Elimina la tabla COMANPDTPAG y añade a los tickets la zona y mesa
 * de la comanda.
 */
public class ComandaZonaUpgrade extends MigrationStep {

  @Override
  public void migrate() throws SQLException {
    try (Statement statement = createStatement()) {
      dropComanPdtPagTable(statement);
      addTicketsZonaMesa(statement);
    }
  }

  private void dropComanPdtPagTable(Statement statement) throws SQLException {
    statement.executeUpdate("DROP TABLE COMANPDTPAG");
  }

  private void addTicketsZonaMesa(Statement statement) throws SQLException {
    // Both columns allow nulls, so existing tickets are left without a backfill.
    statement.executeUpdate("ALTER TABLE TICKETS " +
      "(ADD 20 ZONA INTEGER,ADD 21 MESA INTEGER)");
    statement.executeUpdate("COMMENT ON TICKETS.ZONA IS 'Zona de la comanda'");
    statement.executeUpdate("COMMENT ON TICKETS.MESA IS 'Mesa de la comanda'");
  }

}
