/*
 * Schema migration that adds web shop settings to PARWEB and a per-article stock flag to ARTICULOS
 * through one Statement, closed at the end. It alters PARWEB, so that table must already exist.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Add web stock to <code>PARWEB</code> and <code>ARTICULOS</code>.
 */
public class WebStockUpgrade extends MigrationStep {

  @Override
  public void migrate() throws SQLException {
    Statement stmt = getStatement();

    addWebParamColumns(stmt);
    addWebStockColumn(stmt);
    stmt.close();
  }

  /**
   * SIGNUP, VERPVP and STOCK are not-null flags; ALMACEN is an optional warehouse reference
   * checked against ALMACENES.
   */
  private void addWebParamColumns(Statement stmt) throws SQLException {
    stmt.executeUpdate(
        "ALTER TABLE PARWEB (" +
        "ADD 18 SIGNUP  BIT NOT NULL," +
        "ADD 19 VERPVP  BIT NOT NULL," +
        "ADD 20 STOCK   BIT NOT NULL," +
        "ADD 21 ALMACEN INTEGER," +
        "ADD FOREIGN KEY (ALMACEN) REFERENCES ALMACENES" +
        ")"
    );
    stmt.executeUpdate(
        "COMMENT ON PARWEB.SIGNUP IS " +
        "'Permitir el alta de clientes'"
    );
    stmt.executeUpdate(
        "COMMENT ON PARWEB.VERPVP IS " +
        "'Ver precios de venta al público (no clientes)'"
    );
    stmt.executeUpdate(
        "COMMENT ON PARWEB.STOCK IS " +
        "'Indicar si no hay stock (por defecto)'"
    );
    stmt.executeUpdate(
        "COMMENT ON PARWEB.ALMACEN IS " +
        "'Almacén donde consultar stock'"
    );
    // Every existing parameter row gets all three new flags set to true.
    stmt.executeUpdate("UPDATE PARWEB SET SIGNUP=TRUE,VERPVP=TRUE,STOCK=TRUE");
  }

  private void addWebStockColumn(Statement stmt) throws SQLException {
    stmt.executeUpdate(
        "ALTER TABLE ARTICULOS (" +
        "ADD 55 WSTOCK BIT NOT NULL" +
        ")"
    );
    stmt.executeUpdate(
        "COMMENT ON ARTICULOS.WSTOCK IS " +
        "'Indicar en la web si no hay stock'"
    );
    // Every existing article gets the new flag set to true.
    stmt.executeUpdate("UPDATE ARTICULOS SET WSTOCK=TRUE");
  }
}
