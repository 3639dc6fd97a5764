package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Vuelve a crear la clave foránea de TICKETS sobre IVAREP y añade
 * el campo MAILTEXT a CENTROSTRAB.
 */
public class TicketsIvaForeignKeyUpgrade extends MigrationStep {

  @Override
  public void migrate() throws SQLException {
    // Both changes share one statement, which is closed when apply ends.
    try (Statement statement = createStatement()) {
      addTicketsForeignKey(statement);
      addCentrosMailText(statement);
    }
  }

  private void addTicketsForeignKey(Statement statement) throws SQLException {
    // Dropping and adding the same foreign key in one ALTER recreates it with identical columns.
    String flexible = "FOREIGN KEY (ANYO,IVASERIE,IVANUMERO) REFERENCES IVAREP";
    statement.executeUpdate("ALTER TABLE TICKETS (DROP " + flexible +
      ",ADD " + flexible + ")");
  }

  private void addCentrosMailText(Statement statement) throws SQLException {
    statement.executeUpdate("ALTER TABLE CENTROSTRAB (" +
      "ADD 4 MAILTEXT LONG CHAR)");
  }

}
