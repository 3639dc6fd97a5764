/*
 * Adds three non-null columns, FFECHAOPE, XFECHAOPE and FECHAOPE, to FORVENFAC and fills every
 * existing row.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class InvoiceOpeningDateMigration extends MigrationStep {

  @Override
  public void migrate() throws SQLException {
    try (Statement s = createStatement()) {
      addOpeningDateColumns(s);
    }
  }

  private void addOpeningDateColumns(Statement s) throws SQLException {
    s.executeUpdate("ALTER TABLE FORVENFAC (ADD 122 FFECHAOPE CHAR(30) NOT NULL," +
      "ADD 70  XFECHAOPE BIT NOT NULL,ADD 4   FECHAOPE CHAR(30) NOT NULL)");
    // Existing rows get XFECHAOPE off, the label 'Fecha operación' in FECHAOPE and the format text
    // 'dd-MM-yyyy' in FFECHAOPE.
    s.executeUpdate("UPDATE FORVENFAC SET XFECHAOPE=FALSE,FECHAOPE='Fecha operación'," +
      "FFECHAOPE='dd-MM-yyyy'");
  }

}
