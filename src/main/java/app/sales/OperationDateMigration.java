/*
 * Fills FECHAOPE from FECHAREG and then makes it mandatory, first in IVAREP and then in IVASOP. It
 * also adds matching layout columns to FORIVAREP and a PARTICULAR flag to CLIENTES.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class OperationDateMigration extends MigrationStep {

  @Override public void migrate() throws SQLException {
    try (var st = createStatement()) {
      fillOperationDate(st, "IVAREP");
      fillOperationDate(st, "IVASOP");
      migrateForIvaRep(st);
      markParticularClients(st);
    }
  }

  /**
   * The copy runs row by row before the ALTER, because the column becomes NOT NULL and gains two
   * unique keys that start with FECHAOPE.
   */
  private void fillOperationDate(Statement st, String table) throws SQLException {
    try (var up = prepareStatement("UPDATE " + table + " SET FECHAOPE=FECHAREG WHERE ANYO=? AND SERIE=? AND NUMERO=?")) {
      var rs = st.executeQuery("SELECT ANYO,SERIE,NUMERO FROM " + table + " WHERE FECHAOPE=NULL ORDER BY ANYO,SERIE,NUMERO");
      while (rs.next()) {
        // Columns 1 to 3 of the query line up with the three key parameters of the update, in the
        // same order.
        for (var i = 1; i <= 3; ++i)
          up.setObject(i, rs.getObject(i));
        up.executeUpdate();
      }
    }
    st.executeUpdate("ALTER TABLE " + table +
        " (ALTER FECHAOPE DATE NOT NULL,ADD UNIQUE (FECHAOPE,ANYO,SERIE,NUMERO),ADD UNIQUE (SERIE,FECHAOPE,ANYO,NUMERO))");
  }

  private void migrateForIvaRep(Statement st) throws SQLException {
    st.executeUpdate("ALTER TABLE FORIVAREP (ADD 48 FFECHAOPE CHAR(30) NOT NULL,ADD 31 XFECHAOPE BIT NOT NULL,ADD 4  FECHAOPE CHAR(30) NOT NULL)");
    // Existing layouts get the flag off, the label "Fecha operación" and the format dd-MM-yyyy.
    st.executeUpdate("UPDATE FORIVAREP SET XFECHAOPE=FALSE,FECHAOPE='Fecha operación',FFECHAOPE='dd-MM-yyyy'");
  }

  private void markParticularClients(Statement st) throws SQLException {
    st.executeUpdate("ALTER TABLE CLIENTES (ADD 2 PARTICULAR BIT NOT NULL)");
    // Every existing client is marked as a private individual.
    st.executeUpdate("UPDATE CLIENTES SET PARTICULAR=TRUE");
  }

}
