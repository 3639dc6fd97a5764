/*
 * Schema migration step that adds type-5 VAT columns: a percentage to CAJASPVH and DECIMAL(2)
 * amounts to VENFACTURAS and COMFACTURAS. Each ALTER adds NOT NULL columns and is followed by an
 * UPDATE that sets them to zero on every existing row.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Añade los campos del tipo de IVA 5.
 */
public class Iva5TaxUpgrade extends MigrationStep {

  @Override
  public void migrate() throws SQLException {
    try (Statement statement = createStatement()) {
      addIvaPor5Columns(statement);
      addBruto5Columns(statement);
      addComfacturasTaxColumns(statement);
    }
  }

  private void addIvaPor5Columns(Statement statement) throws SQLException {
    statement.executeUpdate("ALTER TABLE CAJASPVH " +
      "(ADD 7 IVAPOR5 DECIMAL NOT NULL)");
    statement.executeUpdate("COMMENT ON CAJASPVH.IVAPOR5 IS " +
      "'Porcentaje IVA tipo 5'");
    // Runs after the ALTER, since the column must exist before it can be filled.
    statement.executeUpdate("UPDATE CAJASPVH SET IVAPOR5=0");
  }

  private void addBruto5Columns(Statement statement) throws SQLException {
    statement.executeUpdate("ALTER TABLE VENFACTURAS " +
      "(ADD 18 BRUTO5 DECIMAL(2) NOT NULL)");
    statement.executeUpdate("UPDATE VENFACTURAS SET BRUTO5=0");
  }

  private void addComfacturasTaxColumns(Statement statement) throws SQLException {
    statement.executeUpdate("ALTER TABLE COMFACTURAS " +
      "(ADD 33 IDPPAG5 DECIMAL(2) NOT NULL," +
        "ADD 28 IDESP5 DECIMAL(2) NOT NULL," +
        "ADD 23 IDCOM5 DECIMAL(2) NOT NULL," +
        "ADD 18 BRUTO5 DECIMAL(2) NOT NULL)");
    // One UPDATE zeroes all four new columns in a single pass over COMFACTURAS.
    statement.executeUpdate("UPDATE COMFACTURAS SET BRUTO5=0,IDCOM5=0," +
      "IDESP5=0,IDPPAG5=0");
  }

}
