/*
 * Schema migration that adds a web menu flag to PARVENTAS and creates three web tables: site
 * parameters, a category tree and the placement of articles in categories. Tables are created in
 * dependency order, since WARTICULOS refers to WCATEGORIAS. PARWEB also refers to LOGOTIPOS,
 * VENPEDSER and CLIENTEST, which must exist beforehand. The single Statement is closed after the
 * last step.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class WebTablesCreation extends MigrationStep {

  @Override
  public void migrate() throws SQLException {
    Statement stmt = getStatement();

    addMenuWebColumn(stmt);
    createWebParamsTable(stmt);
    createWebCategoriesTable(stmt);
    createWebArticlesTable(stmt);
    stmt.close();
  }

  private void addMenuWebColumn(Statement stmt) throws SQLException {
    stmt.executeUpdate("ALTER TABLE PARVENTAS (ADD 11 MENUWEB BIT NOT NULL)");
    stmt.executeUpdate("COMMENT ON PARVENTAS.MENUWEB IS 'Activar el menú de configuración de la web'");
    // Existing sales parameter rows get the new flag false, leaving the web menu off.
    stmt.executeUpdate("UPDATE PARVENTAS SET MENUWEB=FALSE");
  }

  private void createWebParamsTable(Statement stmt) throws SQLException {
    // PARWEB is keyed by CODIGO; modification time, title, logo settings, sender, SMTP host,
    // certificate check, customer type and order series are required, while BCC, port, security
    // mode, user, password, signature and page texts may be null.
    stmt.executeUpdate(
        "CREATE TABLE PARWEB (" +
        "CODIGO    INTEGER NOT NULL," +
        "LASTMOD   BIGINT NOT NULL," +
        "TITULO    CHAR(40) NOT NULL," +
        "LOGOTIPO  INTEGER NOT NULL," +
        "LOGOALTO  INTEGER NOT NULL," +
        "LOGOFONDO INTEGER NOT NULL," +
        "LOGOCOLOR INTEGER NOT NULL," +
        "MAILFROM  CHAR(120) NOT NULL," +
        "MAILBCC   CHAR(120)," +
        "MAILSMTP  CHAR(40) NOT NULL," +
        "MAILPORT  INTEGER," +
        "MAILSECUR CHAR," +
        "MAILTRUST BIT NOT NULL," +
        "MAILUSER  CHAR(40)," +
        "MAILPASS  LONG BINARY," +
        "MAILFIRMA LONG CHAR," +
        "TIPOCLI   INTEGER NOT NULL," +
        "PEDSERIE  CHAR(2) NOT NULL," +
        "WEB       LONG CHAR," +
        "CONTACTO  LONG CHAR," +
        "COOKIES   LONG CHAR," +
        "PIE       LONG CHAR," +
        "PRIMARY KEY (CODIGO)," +
        "FOREIGN KEY (LOGOTIPO) REFERENCES LOGOTIPOS," +
        "FOREIGN KEY (PEDSERIE) REFERENCES VENPEDSER," +
        "FOREIGN KEY (TIPOCLI) REFERENCES CLIENTEST" +
        ")"
    );
    stmt.executeUpdate("COMMENT ON PARWEB.TITULO IS 'Título de la página web'");
    stmt.executeUpdate("COMMENT ON PARWEB.LASTMOD IS " +
        "'Hora de modificación en milisegundos desde 1970'");
    stmt.executeUpdate(
        "COMMENT ON PARWEB.LOGOTIPO IS " +
        "'Logotipo de la cabecera de la página web'"
    );
    stmt.executeUpdate(
        "COMMENT ON PARWEB.LOGOALTO IS " +
        "'Altura del logotipo en píxels'"
    );
    stmt.executeUpdate(
        "COMMENT ON PARWEB.LOGOFONDO IS " +
        "'Color de fondo del área del logotipo'"
    );
    stmt.executeUpdate(
        "COMMENT ON PARWEB.LOGOCOLOR IS " +
        "'Color de primer plano en el área del logotipo'"
    );
    stmt.executeUpdate("COMMENT ON PARWEB.MAILSECUR IS 'T:TLS, S:SSL'");
    stmt.executeUpdate("COMMENT ON PARWEB.MAILTRUST IS 'Comprobar certificado'");
    stmt.executeUpdate("COMMENT ON PARWEB.MAILFIRMA IS 'Texto de la firma en el e-mail'");
    stmt.executeUpdate(
        "COMMENT ON PARWEB.WEB IS " +
        "'Dirección de la página web'"
    );
    stmt.executeUpdate("COMMENT ON PARWEB.CONTACTO IS 'Texto de la página de contacto'");
    stmt.executeUpdate("COMMENT ON PARWEB.COOKIES IS 'Texto de la política de cookies'");
    stmt.executeUpdate("COMMENT ON PARWEB.PIE IS 'Pie de las páginas en Markdown/HTML'");
  }

  private void createWebCategoriesTable(Statement stmt) throws SQLException {
    // Categories form a tree through PADRE, which refers back to WCATEGORIAS and is null for
    // top-level ones; every unique key includes CODIGO, so names may repeat under one parent.
    stmt.executeUpdate(
        "CREATE TABLE WCATEGORIAS (" +
        "CODIGO   INTEGER NOT NULL," +
        "NOMBRE   CHAR(40) NOT NULL," +
        "PADRE    INTEGER," +
        "DETALLES LONG CHAR," +
        "PRIMARY KEY (CODIGO)," +
        "FOREIGN KEY (PADRE) REFERENCES WCATEGORIAS," +
        "UNIQUE (NOMBRE,CODIGO)," +
        "UNIQUE (PADRE,CODIGO)," +
        "UNIQUE (PADRE,NOMBRE,CODIGO)" +
        ")"
    );
    stmt.executeUpdate("COMMENT ON WCATEGORIAS.DETALLES IS 'Detalles en Markdown/HTML'");
  }

  private void createWebArticlesTable(Statement stmt) throws SQLException {
    // An article appears at most once per category and LINEA is unique within a category; deleting
    // an article or category deletes its rows here.
    stmt.executeUpdate(
        "CREATE TABLE WARTICULOS (" +
        "CATEGORIA INTEGER NOT NULL," +
        "ARTICULO  CHAR(15) NOT NULL," +
        "LINEA     INTEGER NOT NULL," +
        "PRIMARY KEY (CATEGORIA,ARTICULO)," +
        "FOREIGN KEY (ARTICULO) REFERENCES ARTICULOS ON DELETE CASCADE," +
        "FOREIGN KEY (CATEGORIA) REFERENCES WCATEGORIAS ON DELETE CASCADE," +
        "UNIQUE (CATEGORIA,LINEA)" +
        ")"
    );
  }
}
