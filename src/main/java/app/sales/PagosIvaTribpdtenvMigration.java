/*
 * Adds a TRIBPDTENV flag to PAGOSIVA with two unique keys that start with it, setting it FALSE on
 * existing rows. It then creates SIIPAGOS, keyed by ENVIO and PAGO.
 */
package app.sales;

import java.sql.SQLException;

public class PagosIvaTribpdtenvMigration extends MigrationStep {

  @Override public void migrate() throws SQLException {
    try (var st = createStatement()) {
      st.executeUpdate("ALTER TABLE PAGOSIVA (ADD 4 TRIBPDTENV BIT NOT NULL,ADD UNIQUE (TRIBPDTENV,SERIE,PAGO),ADD UNIQUE (TRIBPDTENV,ANYO,SERIE,NUMERO,PAGO))");
      st.executeUpdate("COMMENT ON PAGOSIVA.TRIBPDTENV IS 'Pago a sujeto acogido al RECC pendiente de envío tributario'");
      st.executeUpdate("UPDATE PAGOSIVA SET TRIBPDTENV=FALSE");
      // The foreign keys require PAGOS and SIIENVIOS to already exist.
      st.executeUpdate("CREATE TABLE SIIPAGOS (ENVIO INTEGER NOT NULL,PAGO  INTEGER NOT NULL,ESTADO CHAR(30) NOT NULL,OBSERV LONG CHAR," +
          "PRIMARY KEY (ENVIO,PAGO),FOREIGN KEY (PAGO) REFERENCES PAGOS,FOREIGN KEY (ENVIO) REFERENCES SIIENVIOS)");
    }
  }

}
