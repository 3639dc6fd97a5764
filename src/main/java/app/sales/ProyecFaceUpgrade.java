/*
 * Schema migration step that creates PROYECFACE, holding free-form key and value pairs per
 * project, with its table comment.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Claves adicionales para Facturae por proyecto.
 */
public class ProyecFaceUpgrade extends MigrationStep {

  @Override
  public void migrate() throws SQLException {
    try (Statement statement = createStatement()) {
      createProyecFaceTable(statement);
    }
  }

  private void createProyecFaceTable(Statement statement) throws SQLException {
    String foranea = "FOREIGN KEY (PROYECTO) REFERENCES PROYECTOS " +
      "ON DELETE CASCADE";
    // The composite key allows many keys per project but one value per key, and a project's rows
    // are deleted with it.
    statement.executeUpdate("CREATE TABLE PROYECFACE (" +
      "PROYECTO INTEGER NOT NULL," +
      "CLAVE    CHAR(30) NOT NULL," +
      "VALOR    LONG CHAR,PRIMARY KEY (PROYECTO,CLAVE)," + foranea + ')');
    statement.executeUpdate("COMMENT ON PROYECFACE IS " +
      "'Claves adicionales para Facturae'");
  }

}
