/*
 * Schema migration run through one Statement, which is closed once all three changes have
 * executed.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Add <code>CANON</code> to <code>COMPEDLIN</code> and <code>VENPEDLIN</code>,
 * and column for storing the article description and details for the website.
 */
public class WebCanonArticleUpgrade extends MigrationStep {

  @Override
  public void migrate() throws SQLException {
    Statement stmt = getStatement();

    addCanonColumn(stmt, "COMPEDLIN", 21);
    addCanonColumn(stmt, "VENPEDLIN", 19);
    addWebArticleColumns(stmt);
    stmt.close();
  }

  private void addCanonColumn(Statement stmt, String table, int position) throws SQLException {
    // For COMPEDLIN this builds ALTER TABLE COMPEDLIN (ADD 21 CANON CHAR), with the given number
    // before the column name.
    String text = "ALTER TABLE " + table + " (" +
                  "ADD " + position + " CANON CHAR" +
                  ")";

    stmt.executeUpdate(text);
    // The column comment lists the code letters a CANON value may hold.
    stmt.executeUpdate(
        "COMMENT ON " + table + ".CANON IS " +
        "'%:porcentaje precio, U:unitario, A:acumulado'"
    );
  }

  private void addWebArticleColumns(Statement stmt) throws SQLException {
    stmt.executeUpdate(
        "ALTER TABLE ARTICULOS (" +
        "ADD 53 WDESCRIP  LONG CHAR," +
        "ADD 54 WDETALLES LONG CHAR" +
        ")"
    );
    stmt.executeUpdate(
        "COMMENT ON ARTICULOS.WDESCRIP IS " +
        "'Descripción web en texto plano'"
    );
    stmt.executeUpdate(
        "COMMENT ON ARTICULOS.WDETALLES IS " +
        "'Detalles web en Markdown/HTML'"
    );
  }
}
