/*
 * Extends two parameter tables. In PARKEYSTORE, NOMBRE and KEYSTORE are altered and a SELLOBD4
 * flag is added. In PARCYP, eight mail-server columns are added.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class MailConfigMigration extends MigrationStep {

  @Override public void migrate() throws SQLException {
    try (var st = createStatement()) {
      addSelloColumn(st);
      addMailColumns(st);
    }
  }

  private void addSelloColumn(Statement st) throws SQLException {
    st.executeUpdate("ALTER TABLE PARKEYSTORE (ALTER NOMBRE   CHAR(40),ALTER KEYSTORE LONG BINARY,ADD SELLOBD4 BIT NOT NULL)");
    st.executeUpdate("COMMENT ON PARKEYSTORE.SELLOBD4 IS 'Usar sello de entidad (sólo en la nube)'");
    // Existing rows receive FALSE for the new NOT NULL flag.
    st.executeUpdate("UPDATE PARKEYSTORE SET SELLOBD4=FALSE");
  }

  /**
   * Of the eight new columns, only MAILTRUST is NOT NULL; it is set to FALSE for every existing
   * row, and the others are left unset.
   */
  private void addMailColumns(Statement st) throws SQLException {
    st.executeUpdate("ALTER TABLE PARCYP (ADD 32 " +
        "MAILFROM  CHAR(120),ADD 33 MAILBCC   CHAR(120),ADD 34 " +
        "MAILSMTP  CHAR(80),ADD 35 MAILPORT  INTEGER,ADD 36 " +
        "MAILSECUR CHAR,ADD 37 MAILTRUST BIT NOT NULL,ADD 38 " +
        "MAILUSER  CHAR(80),ADD 39 MAILPASS  LONG BINARY)");
    st.executeUpdate("UPDATE PARCYP SET MAILTRUST=FALSE");
    st.executeUpdate("COMMENT ON PARCYP.MAILSECUR IS 'T:TLS, S:SSL'");
    st.executeUpdate("COMMENT ON PARCYP.MAILTRUST IS 'Comprobar certificado'");
  }

}
