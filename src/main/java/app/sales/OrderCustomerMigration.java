/*
 * Adds a non-null CLIENTE foreign key to COMANDAS and fills it with the customer of the first row
 * read from CAJASPV.
 */
package app.sales;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class OrderCustomerMigration extends MigrationStep {

  @Override
  public void migrate() throws SQLException {
    try (Statement s = createStatement()) {
      s.executeUpdate("ALTER TABLE COMANDAS (ADD 4 CLIENTE INTEGER NOT NULL,ADD " +
          "FOREIGN KEY (CLIENTE) REFERENCES CLIENTES)");
      // Only one CAJASPV row is used, so the fetch size hint is 1; when CAJASPV has no rows, no
      // UPDATE runs.
      s.setFetchSize(1);
      ResultSet r = s.executeQuery("SELECT CLIENTE FROM CAJASPV");
      if (r.next()) {
        Integer code = (Integer)r.getObject(1);
        s.executeUpdate("UPDATE COMANDAS SET CLIENTE=" + code);
      }
    }
  }

}
