/*
 * Lists purchase delivery notes through the menu catalog entry, once as a PDF and once as a stream
 * export with lines. companyYear creates one year with a supplier, an article, a note without
 * lines, a note with one line and an invoiced note, and both tests read that same data. The first
 * test joins the PDF pages' text and checks the pending note, its line and its total. The second
 * test collects the export cells into semicolon-joined strings, one string per row, and checks
 * that a note without lines keeps its own row.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bd4.jdbc.XDriver;
import lib.io.OutputChannel;

/** The purchase delivery-note listing (INF_COMALBLISTADO: DeliveryNoteListReport over INF_COMALBARANES)
 * run from the menu catalog on the default values of its window, read back from the PDF. */
class PurchaseNoteListTest
{
  /**
   * Shared by both tests and closed in close.
   */
  private static Connection year;

  @BeforeAll
  static void companyYear() throws Exception
  {
    // As ProcedureRegistry2 registers it.
    XDriver.addProcedure("INF_COMALBARANES", PurchaseNoteReader.class);
    year= CompanyCreationTest.year("GESTCOMALBLIST");
    try (Statement st= year.createStatement()) {
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('P',4,'SUMINISTROS BAHIA SL')");
      st.executeUpdate("INSERT INTO PROVEEDORES (TIPO,CODIGO,MONEDA) VALUES ('P',4,1)");
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,MEDIDA) VALUES ('TOR10','TORNILLO 10 MM','F1','UD')");
      // A note still without lines, listed before the next one.
      st.executeUpdate("INSERT INTO COMALBARANES (PROVEEDOR,FECHA,NUMERO,CAMBIO,TOTALBARAN) VALUES (4,'2026-03-01','A-70',1,0)");
      st.executeUpdate("INSERT INTO COMALBARANES (PROVEEDOR,FECHA,NUMERO,CAMBIO,TOTALBARAN) VALUES (4,'2026-03-02','A-77',1,60)");
      // 40 units at 1.5 with no discount make A-77's total of 60.
      st.executeUpdate("INSERT INTO COMALBLIN (PROVEEDOR,FECHA,NUMERO,LINEA,ARTICULO,UNIDADES,PRECIO,DESCUENTO) "
        + "VALUES (4,'2026-03-02','A-77',1,'TOR10',40,1.5,0)");
      // Invoiced: left out of the pending notes.
      st.executeUpdate("INSERT INTO COMALBARANES (PROVEEDOR,FECHA,NUMERO,FACFECHA,CAMBIO,TOTALBARAN) "
        + "VALUES (4,'2026-03-05','A-80','2026-03-31',1,999)");
    }
  }

  @AfterAll
  static void close() throws Exception
  {
    year.close();
    // The main connection of CompanyCreationTest is closed as well, after the year.
    CompanyCreationTest.main.close();
  }

  @Test
  void pendingNotesPrintWithTheSupplierTheLinesAndTheTotal() throws Exception
  {
    // The catalog builds the report from its menu key with the window's default values, so the
    // test sees what the menu would print.
    ReportJob report= (ReportJob) new ReleaseMenuCatalog().create("INF_ComAlbListado", CompanyCreationTest.context(year, true),
      new ManagementParams(year));
    DataRow params= report.getFrame().getParams();
    // The PDF goes to a temporary file that is deleted once its pages have been read as text.
    File file= File.createTempFile("comalb", ".pdf");
    String text= String.join("", CompanyCreationTest.pdfPages(report, params, year, file));
    file.delete();
    assertTrue(text.contains("SUMINISTROS BAHIA SL") && text.contains("A-77") && text.contains("TORNILLO 10 MM"), text);
    // 999,00 would come only from the invoiced note A-80, so its absence shows that invoiced notes
    // are left out.
    assertTrue(text.contains("60,00") && text.contains("Pendiente") && !text.contains("999,00"), text);
  }

  @Test
  void theExportWithLinesKeepsTheNoteAfterANoteWithoutLines() throws Exception
  {
    ReportJob report= (ReportJob) new ReleaseMenuCatalog().create("INF_ComAlbListado", CompanyCreationTest.context(year, true),
      new ManagementParams(year));
    DataRow params= report.getFrame().getParams();
    // DESGLOSAR asks for the notes' lines in the export.
    params.set("DESGLOSAR", true);
    // The list starts with one empty row: addCell appends a value and a semicolon to the last
    // string, and endRow opens a new one, so a trailing empty string is left at the end.
    List<String> rows= new ArrayList<>(List.of(""));
    OutputChannel out= new OutputChannel() {
      public void addCell(Object value) { rows.set(rows.size() - 1, rows.get(rows.size() - 1) + value + ";"); }
      public void endRow() { rows.add(""); }
      public void close() {}
    };
    // The writer fills the channel only as nextRow advances, so the loop runs until nextRow
    // returns false.
    RowReader reader= report.createRunner(params).createStreamWriter(out, year, params);
    while (reader.nextRow())
      ;
    // A-70 has a row of its own, and A-77 its line.
    assertTrue(rows.stream().anyMatch(r -> r.contains("A-70") && !r.contains("TOR10"))
      && rows.stream().anyMatch(r -> r.contains("A-77") && r.contains("TORNILLO 10 MM")), String.join("\n", rows));
  }
}
