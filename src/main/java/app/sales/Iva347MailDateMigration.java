/*
 * Drops FECHADOC from IVA347MAIL, then adds a unique constraint on FECHADOC, ANYO, SERIE and
 * NUMERO to IVASOP.
 */
package app.sales;

import java.sql.SQLException;

public class Iva347MailDateMigration extends MigrationStep {

  @Override public void migrate() throws SQLException {
    try (var st = createStatement()) {
      st.executeUpdate("ALTER TABLE IVA347MAIL (DROP FECHADOC)");
      st.executeUpdate("ALTER TABLE IVASOP (ADD UNIQUE (FECHADOC,ANYO,SERIE,NUMERO))");
    }
  }

}
