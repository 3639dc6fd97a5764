/*
 * Alters CONTRATOS in one statement, dropping DURACION, adding CFACTURAR as an integer foreign key
 * to CLIENTES, and adding two unique keys that both start with FINALIZADO and end with
 * CLIENTE,CODIGO.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class ContractBillingMigration extends MigrationStep {

  @Override
  public void migrate() throws SQLException {
    try (Statement s = createStatement()) {
      s.executeUpdate("ALTER TABLE CONTRATOS (DROP DURACION,ADD 16 CFACTURAR " +
          "INTEGER,ADD FOREIGN KEY (CFACTURAR) REFERENCES CLIENTES,ADD UNIQUE " +
          "(FINALIZADO,CFACTURAR,CLIENTE,CODIGO),ADD UNIQUE (FINALIZADO," +
          "REPRESENTANTE,CLIENTE,CODIGO))");
    }
  }

}
