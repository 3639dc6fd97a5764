package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class ExemptionCodeMigration extends MigrationStep {

  @Override public void migrate() throws SQLException {
    try (var st = createStatement()) {
      updateExemptionCodes(st);
    }
  }

  private void updateExemptionCodes(Statement st) throws SQLException {
    st.executeUpdate("ALTER TABLE IVASREP (ADD 11 EXENCION CHAR(2) NOT NULL)");
    st.executeUpdate("COMMENT ON IVASREP.EXENCION IS 'Causa de exención (SII, VERI*FACTU y TicketBAI)'");
    try (var pr = prepareStatement("UPDATE IVASREP SET EXENCION=? WHERE CODIGO=?")) {
      // The query runs on st while the updates use the separate prepared statement; re-executing
      // st would close this result set.
      var rs = st.executeQuery("SELECT CODIGO,TIPOPER FROM IVASREP ORDER BY CODIGO");
      while (rs.next()) {
        var codigo = rs.getString("CODIGO");
        var tipoper = rs.getString("TIPOPER");
        var causa = switch (tipoper) {
          case "N" -> "E6";
          case "X" -> "E2";
          case "I" -> "E5";
          // Any other type aborts the migration with the series code in the message. A null
          // TIPOPER makes the switch throw NullPointerException.
          default -> throw new SQLException("Tipo de operación erróneo en la serie de IVA repercutido '" + codigo + "': " + tipoper);
        };
        pr.setObject(1, causa);
        pr.setObject(2, codigo);
        // An update that touches no row also aborts, with an SQLException that has no message.
        if (pr.executeUpdate() == 0)
          throw new SQLException();
      }
    }
  }

}
