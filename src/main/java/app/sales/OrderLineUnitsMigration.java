/*
 * Turns COMANLIN.UNIDADES into a DECIMAL(3) column. The old values are parked in a temporary UDS
 * column, UNIDADES is dropped and re-added along with other column changes, and each row's UDS is
 * copied back by its ALMACEN, ZONA, MESA and LINEA key before UDS is dropped. DESCUENTO is set to
 * zero on each row copied.
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class OrderLineUnitsMigration extends MigrationStep {

  @Override
  public void migrate() throws SQLException {
    try (Statement s = createStatement()) {
      try (PreparedStatement t = prepareStatement("UPDATE COMANLIN SET UNIDADES=?,DESCUENTO=0 " +
          "WHERE ALMACEN=? AND ZONA=? AND MESA=? AND LINEA=?")) {
        // UDS must hold the counts before UNIDADES is dropped, since the drop discards them.
        s.executeUpdate("ALTER TABLE COMANLIN (ADD UDS INTEGER)");
        s.executeUpdate("UPDATE COMANLIN SET UDS=UNIDADES");
        s.executeUpdate("ALTER TABLE COMANLIN (DROP UNIDADES)");
        s.executeUpdate("ALTER TABLE COMANLIN (ALTER NOMBRE    CHAR(45)   NOT NULL," +
            "ADD 6 UNIDADES  DECIMAL(3) NOT NULL,ALTER PRECIO    DECIMAL(2) NOT NULL," +
            "ADD 8 DESCUENTO DECIMAL(2) NOT NULL,ADD 9 CANON     CHAR)");
        s.executeUpdate("COMMENT ON COMANLIN.CANON IS '%:porcentaje precio, U:unitario, " +
          "A:acumulado'");
        ResultSet r = s.executeQuery("SELECT UDS,ALMACEN,ZONA,MESA,LINEA FROM " +
            "COMANLIN ORDER BY ALMACEN,ZONA,MESA,LINEA");
        while (r.next()) {
          // getInt reads the stored count, so 3 becomes BigDecimal 3; query columns 2 to 5 fill
          // parameters 2 to 5, the WHERE key.
          t.setObject(1, new BigDecimal(r.getInt(1)));
          for (int i = 2; i <= 5; i++)
            t.setObject(i, r.getObject(i));
          t.executeUpdate();
        }
        s.executeUpdate("ALTER TABLE COMANLIN (DROP UDS)");
      }
    }
  }

}
