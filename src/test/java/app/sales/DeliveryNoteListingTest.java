/*
 * Sets up one company year with two clients and three sales delivery notes, then runs the
 * delivery-note listing from its window's default parameters and reads page 1 of the written PDF
 * back as text. The listing runs once as it stands and once with DETALLAR set. companyYear
 * registers the INF_VENALBARANES procedure before it opens the year and fills it, and @AfterAll
 * closes that shared connection and then the main database. Each test builds its own report,
 * runner and temporary file, so the two tests can run in either order.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import bd4.jdbc.XDriver;

/** The sales delivery-note listing (INF_VENALBLISTADO: DeliveryNoteListing over INF_VENALBARANES)
 * run on the default values of its window, read back from the PDF. */
class DeliveryNoteListingTest
{
  /**
   * The year's connection, opened once in companyYear and shared by both tests.
   */
  private static Connection year;

  @BeforeAll
  static void companyYear() throws Exception
  {
    // The listing's query is looked up under this procedure name through the driver, so the class
    // has to be registered before any report runs.
    XDriver.addProcedure("INF_VENALBARANES", DeliveryNoteListQuery.class);
    // The year's connection under this database name, which the inserts below fill.
    year= CompanyCreationTest.year("GESTALBLIST");
    try (Statement st= year.createStatement()) {
      // Each client needs a CONTACTOS row, whose fiscal name the listing prints, and a CLIENTES
      // row with the same code and type 'C'.
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',7,'OBRAS DEL NORTE SL')");
      st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA,PDTSERV,PDTFACT,PAGOSPDT) VALUES (7,'C',1,0,0,0)");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',8,'TALLERES SUR SA')");
      st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA,PDTSERV,PDTFACT,PAGOSPDT) VALUES (8,'C',1,0,0,0)");
      // Note 1 carries a total of 121.5, which matches its only line below: 30 units at 4.05 with
      // no discount make 121.50.
      st.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,FECHA,CLIENTE,REFERENCIA,TOTALBARAN,NOFACTURAR) "
        + "VALUES (2026,'V',1,'2026-03-02',7,'OBRA 12',121.5,FALSE)");
      st.executeUpdate("INSERT INTO VENALBLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,TIPOLIN,UNIDADES,PRECIO,DESCUENTO) "
        + "VALUES (2026,'V',1,1,'TORN-8','N',30,4.05,0)");
      // No line is inserted for note 2, so the client total of 50,00 checked below can only come
      // from its TOTALBARAN.
      st.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,FECHA,CLIENTE,TOTALBARAN,NOFACTURAR) "
        + "VALUES (2026,'V',2,'2026-03-05',8,50,FALSE)");
      // Invoiced: the window's default lists only the pending notes.
      st.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,FECHA,CLIENTE,TOTALBARAN,NOFACTURAR,FACANYO,FACSERIE,FACNUMERO) "
        + "VALUES (2026,'V',3,'2026-03-06',8,999,FALSE,2026,'V',1)");
    }
  }

  @AfterAll
  static void close() throws Exception
  {
    year.close();
    CompanyCreationTest.main.close();
  }

  @Test
  void pendingNotesPrintByClientWithTheirLinesAndTotals() throws Exception
  {
    // The window's parameters are taken as they stand, and those defaults are what leave the
    // invoiced note out.
    DeliveryNoteListing report= new DeliveryNoteListing(CompanyCreationTest.context(year, true), new ManagementParams(year));
    DataRow params= report.getFrame().getParams();
    JobRunner runner= report.createRunner(params);
    ReportSection2 sheet= runner.createDefaultPage(runner.getPageArea(), year, params);
    List<ReportPage[]> pages= runner.collectPages(sheet, runner.createPrintable(sheet.getBounds(), year, params));
    // Only page 1 is read below, so the text checks depend on everything fitting on a single page.
    assertEquals(1, pages.size());
    File file= File.createTempFile("albaranes", ".pdf");
    runner.writePdf(new PdfDocument(file, null, null, true), pages);
    PdfReader reader= new PdfReader(file.getPath());
    String text= new PdfTextExtractor(reader).getTextFromPage(1);
    // The reader is closed before the file is deleted, so the file is no longer held open.
    reader.close();
    file.delete();
    assertTrue(text.contains("OBRAS DEL NORTE SL") && text.contains("TALLERES SUR SA") && text.contains("TORN-8"), text);
    // 30 x 4,05 on the first client's note, then 50,00 on the second's; the invoiced note is left out.
    assertTrue(text.contains("Total cliente:121,50") && text.contains("Total cliente:50,00"), text);
    // The grand total is 121,50 + 50,00 = 171,50, and the absence of 999,00 shows that the
    // invoiced note was skipped.
    assertTrue(text.contains("Total general:171,50") && text.contains("Pendiente") && !text.contains("999,00"), text);
  }

  @Test
  void theDetailedListingPrintsEachNoteDatumUnderItsTitle() throws Exception
  {
    DeliveryNoteListing report= new DeliveryNoteListing(CompanyCreationTest.context(year, true), new ManagementParams(year));
    DataRow params= report.getFrame().getParams();
    // DETALLAR is set after the defaults are read but before createRunner, so the runner is built
    // with the detailed layout.
    params.set("DETALLAR", Boolean.TRUE);
    JobRunner runner= report.createRunner(params);
    ReportSection2 sheet= runner.createDefaultPage(runner.getPageArea(), year, params);
    List<ReportPage[]> pages= runner.collectPages(sheet, runner.createPrintable(sheet.getBounds(), year, params));
    File file= File.createTempFile("albaranes", ".pdf");
    runner.writePdf(new PdfDocument(file, null, null, true), pages);
    PdfReader reader= new PdfReader(file.getPath());
    String text= new PdfTextExtractor(reader).getTextFromPage(1);
    reader.close();
    file.delete();
    // Both titles are expected to print even though no note sets a representative or a transport
    // agency.
    assertTrue(text.contains("Representante:") && text.contains("Agencia de transporte:"), text);
  }
}
