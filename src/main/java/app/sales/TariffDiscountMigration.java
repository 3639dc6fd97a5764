/*
 * Replaces the single tariff-family discount with three discount columns, seeding DTO1 from
 * DESCUENTO and the others with zero, and adds a decimal PCOSTE column to FABRICENT.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class TariffDiscountMigration extends MigrationStep {

  @Override
  public void migrate() throws SQLException {
    try (Statement s = createStatement()) {
      addDiscountColumns(s);
      addCostColumn(s);
    }
  }

  private void addDiscountColumns(Statement s) throws SQLException {
    s.executeUpdate("ALTER TABLE TARIFASFAM (ADD 3 DTO1 DECIMAL(2) NOT NULL," +
      "ADD 4 DTO2 DECIMAL(2) NOT NULL,ADD 5 DTO3 DECIMAL(2) NOT NULL)");
    // DESCUENTO is not dropped here; only its value is copied into DTO1.
    s.executeUpdate("UPDATE TARIFASFAM SET DTO1=DESCUENTO,DTO2=0,DTO3=0");
  }

  private void addCostColumn(Statement s) throws SQLException {
    s.executeUpdate("ALTER TABLE FABRICENT (ADD 11 PCOSTE DECIMAL)");
  }

}
