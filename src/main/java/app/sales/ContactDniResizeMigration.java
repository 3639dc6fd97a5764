/*
 * Widens the DNICIF column to CHAR(20) in three tables, one ALTER for each table.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class ContactDniResizeMigration extends MigrationStep {

  @Override public void migrate() throws SQLException {
    try (var st = createStatement()) {
      resizeDnicif(st, "CONTACTOS");
      resizeDnicif(st, "IVA347MAILSUJ");
      resizeDnicif(st, "IVASOP");
    }
  }

  /**
   * Protected, so subclasses can apply the same change to other tables; the table name is
   * concatenated into the SQL.
   */
  protected void resizeDnicif(Statement st, String table) throws SQLException {
    st.executeUpdate("ALTER TABLE " + table + " (ALTER DNICIF CHAR(20))");
  }

}
