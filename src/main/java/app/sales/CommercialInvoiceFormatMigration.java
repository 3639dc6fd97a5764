/*
 * Calls AddSuppliedVatColumns.addCharSuppliedColumn on FORCOMFAC and FORVENFAC, each with its own
 * number, through one statement that the try block closes afterwards.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class CommercialInvoiceFormatMigration extends MigrationStep {

  @Override
  public void migrate() throws SQLException {
    try (Statement s = createStatement()) {
      AddSuppliedVatColumns.addCharSuppliedColumn(s, "FORCOMFAC", 27);
      AddSuppliedVatColumns.addCharSuppliedColumn(s, "FORVENFAC", 42);
    }
  }

}
