/*
 * Runs the inherited alterMailColumns on PARCOMPRAS, PARVENTAS, PARWEB and REPRESENTANTES, passing
 * true only for PARWEB. It then adds packaging flags to ARTICULOS and FORVENFAC and a transport
 * observations flag to FORVENALB. Each new non-null column is filled on existing rows right after
 * it is added.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class ParameterFlagsMigration extends AddMailColumns {

  @Override
  public void migrate() throws SQLException {
    try (Statement s = createStatement()) {
      alterMailColumns(s, "PARCOMPRAS", false);
      alterMailColumns(s, "PARVENTAS", false);
      alterMailColumns(s, "PARWEB", true);
      alterMailColumns(s, "REPRESENTANTES", false);
      addItemPackagingColumn(s);
      addInvoicePackagingColumn(s);
      addDeliveryNoteObservationColumn(s);
    }
  }

  private void addItemPackagingColumn(Statement s) throws SQLException {
    s.executeUpdate("ALTER TABLE ARTICULOS (ADD 50 ENVASES BIT NOT NULL)");
    s.executeUpdate("UPDATE ARTICULOS SET ENVASES=FALSE");
  }

  private void addInvoicePackagingColumn(Statement s) throws SQLException {
    s.executeUpdate("ALTER TABLE FORVENFAC (ADD 99 XENVASES BIT NOT NULL," +
        "ADD 43 ENVASES CHAR(30) NOT NULL)");
    s.executeUpdate("COMMENT ON FORVENFAC.ENVASES IS 'Total envases'");
    s.executeUpdate("COMMENT ON FORVENFAC.XENVASES IS 'Calcular total envases'");
    // Existing invoice formats start with the total not calculated and 'Total envases' as the
    // label text.
    s.executeUpdate("UPDATE FORVENFAC SET XENVASES=FALSE,ENVASES='Total envases'");
  }

  private void addDeliveryNoteObservationColumn(Statement s) throws SQLException {
    s.executeUpdate("ALTER TABLE FORVENALB (ADD 38 TOBSERV BIT NOT NULL)");
    s.executeUpdate("COMMENT ON FORVENALB.TOBSERV IS 'Observaciones de transporte'");
    s.executeUpdate("UPDATE FORVENALB SET TOBSERV=FALSE");
  }

}
