/*
 * Runs the inherited resizeDnicif on OPERCLIENTES and PRESUPUESTOS, then adds an integer
 * BANTARJETA column to CAJASPV with a foreign key to BANTARJETAS, all through one shared
 * statement.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class CashRegisterCardBankMigration extends ContactDniResizeMigration {

  @Override
  public void migrate() throws SQLException {
    try (Statement s = createStatement()) {
      resizeDnicif(s, "OPERCLIENTES");
      resizeDnicif(s, "PRESUPUESTOS");
      addBankCardColumn(s);
    }
  }

  private void addBankCardColumn(Statement s) throws SQLException {
    s.executeUpdate("ALTER TABLE CAJASPV (ADD 25 BANTARJETA INTEGER,ADD FOREIGN " +
      "KEY (BANTARJETA) REFERENCES BANTARJETAS)");
  }

}
