/*
 * Builds a company year holding transfer format 1, warehouses 21 and 22 and note 2026/3 with one
 * line of 250 units of TOR10 in series L7. The test then gets the print job from
 * ReleaseMenuCatalog, as the transfer window's Print does, and renders it to PDF. It checks the
 * joined page text for the header, the entry warehouse's address, the line, the signature labels
 * and the copy marking. Everything the print reads is committed in companyYear, and the test
 * writes nothing.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The print of a transfer note as the catalog maps it for the transfer window's Print
 * (INF_TRASPASOSFICHAS), read back from the PDF: the note number, the postal address of the entry
 * warehouse, the lines with their series and units, the signatures and the marked copy. */
class TransferNotePrintTest
{
  /**
   * Shared by the setup and the test; closed in close.
   */
  private static Connection year;

  /**
   * JUnit gives each test a fresh directory and deletes it afterwards, so the PDF needs no
   * cleanup.
   */
  @TempDir
  Path dir;

  @BeforeAll
  static void companyYear() throws Exception
  {
    year= CompanyCreationTest.year("GESTTRASPRN");
    try (Statement st= year.createStatement()) {
      st.executeUpdate("UPDATE MEMBRETES SET MEMBRETN='FERRETERIA EJEMPLO',MEMBRETR='Calle Mayor 1' WHERE CODIGO=1");
      // Clears any formats the company was created with, so format 1 below is the only one.
      st.executeUpdate("DELETE FROM FORTRASPASOS");
      // In format 1, XARTSERIE is on and the other X flags are off, so the series column is
      // printed. COPIA labels the copy, PIE1 is the footer checked later, and COLORORG on with
      // COLORCOP off sets how the original and the copy are drawn.
      st.executeUpdate("INSERT INTO FORTRASPASOS (CODIGO,NOMBRE,ALBARAN,FECHA,ALMSAL,ALMENT,PAGINA,ARTICULO,ARTSERIE,"
        + "CADUCIDAD,CONCEPTO,GRUPO,CAJAS,UNIDADES,MEDIDA,ENTREGADO,RECIBIDO,FIRMA,PAUTADO,XARTSERIE,XCADUCIDAD,XGRUPO,"
        + "XCAJAS,XMEDIDA,TITULO,XTITULO,LOGOTIPO,MEMBRETE,COPIA,FFECHA,COMADECIMAL,FONTOBSERV,PIE1,PAGMARSUP,PAGMARIZQ,"
        + "PAGMARINF,PAGMARDER,COLORORG,COLORCOP,DUPLEX) VALUES (1,'TRASPASO','Albarán','Fecha','Salida','Entrega en',"
        + "'Página','Artículo','Serie','Caducidad','Concepto','Grupo','Cajas','Unidades','Medida','Entregado','Recibido',"
        + "'Firma',TRUE,TRUE,FALSE,FALSE,FALSE,FALSE,'TRASPASO',TRUE,1,1,'COPIA','dd/MM/yyyy',TRUE,'Serif-9',"
        + "'Mercancía sin cargo',10,10,10,10,TRUE,FALSE,FALSE)");
      // Address contact A/5 is reached through warehouse 22's CONTIP and CONCOD and prints as
      // "48005  BILBAO".
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DOMICILIO,CPOSTAL,POBLACION) "
        + "VALUES ('A',5,'TIENDA CENTRO','Plaza Nueva 2','48005','BILBAO')");
      // Warehouse 21 has no contact, so it prints as its code and name, "21 : NAVE".
      st.executeUpdate("INSERT INTO ALMACENES (CODIGO,NOMBRE) VALUES (21,'NAVE')");
      st.executeUpdate("INSERT INTO ALMACENES (CODIGO,NOMBRE,CONTIP,CONCOD) VALUES (22,'TIENDA','A',5)");
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,MEDIDA) VALUES ('TOR10','TORNILLO 10 MM','F1','UD')");
      // Series L7 must exist for TOR10 because the line refers to it.
      st.executeUpdate("INSERT INTO ARTSERIES (ARTICULO,SERIE) VALUES ('TOR10','L7')");
      // The line carries the same year, number and warehouses as the header inserted below.
      st.executeUpdate("INSERT INTO TRASPLIN (ANYO,NUMERO,LINEA,ARTICULO,ARTSERIE,UNIDADES,ALMSAL,ALMENT) "
        + "VALUES (2026,3,1,'TOR10','L7',250,21,22)");
    }
    // The date goes in as the number 20260312 through the helper's parameter and prints as
    // 12/03/2026.
    CompanyCreationTest.insert(year, "INSERT INTO TRASPASOS (ANYO,NUMERO,FECHA,ALMSAL,ALMENT,OBSERV) "
      + "VALUES (2026,3,?,21,22,'URGENTE')", 20260312);
  }

  @AfterAll
  static void close() throws Exception
  {
    year.close();
    CompanyCreationTest.main.close();
  }

  @Test
  void aTransferNotePrintsItsAddressItsLinesAndTheSignaturesOnEachCopy() throws Exception
  {
    AppContext2 context= CompanyCreationTest.context(year, false);
    ReportJob report= (ReportJob) new ReleaseMenuCatalog().create("INF_TraspasosFichas", context, new ManagementParams(year));
    DataRow params= new DataRow("ANYO", "NUMERO", "FORMATO", "NUMCOPIAS");
    params.set("ANYO", 2026);
    params.set("NUMERO", 3);
    params.set("FORMATO", 1);
    params.set("NUMCOPIAS", 1);
    // All pages are joined into one string, so the index checks below compare positions across the
    // original and the copy.
    String text= String.join("", CompanyCreationTest.pdfPages(report, params, year, dir.resolve("traspaso.pdf").toFile()));
    // The note prints as "2026-3" (year and number), and "1  /  1" is the page count of a one-page
    // note.
    assertTrue(text.contains("2026-3") && text.contains("12/03/2026") && text.contains("1  /  1"), text);
    assertTrue(text.contains("TIENDA CENTRO") && text.contains("48005  BILBAO") && text.contains("21 : NAVE"), text);
    assertTrue(text.contains("TOR10") && text.contains("L7") && text.contains("TORNILLO 10 MM") && text.contains("250"), text);
    assertTrue(text.contains("Entregado:") && text.contains("Recibido:") && text.contains("Mercancía sin cargo"), text);
    // NUMCOPIAS 1: the original and one copy, only the copy marked; its form (COLORCOP off) is a grey image.
    assertTrue(text.indexOf("COPIA") > text.indexOf("Recibido:") && text.indexOf("TORNILLO") != text.lastIndexOf("TORNILLO"), text);
    // The first and last index are equal only when "Albarán" occurs once, which means the copy's
    // form left no text label.
    assertEquals(text.indexOf("Albarán"), text.lastIndexOf("Albarán"), text);
  }
}
