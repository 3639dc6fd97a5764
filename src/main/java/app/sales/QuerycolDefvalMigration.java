/*
 * Changes DEFVAL to LONG CHAR in QUERYCOL and QUERYPAR, applying the same ALTER to each table.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class QuerycolDefvalMigration extends MigrationStep {

  @Override public void migrate() throws SQLException {
    try (var st = createStatement()) {
      resizeDefval(st, "QUERYCOL");
      resizeDefval(st, "QUERYPAR");
    }
  }

  private void resizeDefval(Statement st, String table) throws SQLException {
    st.executeUpdate("ALTER TABLE " + table + " (ALTER DEFVAL LONG CHAR)");
  }

}
