/*
 * Adds a binary web password and a not-null tax-included flag to CLIENTES, documents both, sets
 * the flag false on every existing row and closes the statement.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class WebPasswordUpgrade extends MigrationStep {

  @Override
  public void migrate() throws SQLException {
    Statement stmt = getStatement();

    stmt.executeUpdate(
        "ALTER TABLE CLIENTES (" +
        "ADD 80 WEBPASS    LONG BINARY," +
        "ADD 81 WEBIVAINCL BIT NOT NULL" +
        ")"
    );
    stmt.executeUpdate("COMMENT ON CLIENTES.WEBPASS IS 'Contraseña para la tienda web'");
    stmt.executeUpdate("COMMENT ON CLIENTES.WEBIVAINCL IS 'IVA incluido en tienda web'");
    stmt.executeUpdate("UPDATE CLIENTES SET WEBIVAINCL=FALSE");
    stmt.close();
  }
}
