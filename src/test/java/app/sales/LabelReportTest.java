/*
 * Builds a one-table database with three families once for the class and runs LabelReport on it in
 * three ways. One test streams its rows into an xlsx file and reads them back with fastexcel. One
 * moves its destination through the dialog's combo box and through setDestination. One lays out
 * its pages through the JobRunner and reads the PDF text. Every report gets a proxy context that
 * hands out the shared connection and a company name.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;

import org.dhatim.fastexcel.reader.ReadableWorkbook;
import org.dhatim.fastexcel.reader.Row;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.LDriver;
import lib.io.XlsxFileOutput;

/** The labels of a table (LabelReport): exported to a spreadsheet through its row writer, and
 * printed through its runner into a PDF under the standard page frame; both read back. */
class LabelReportTest
{
  /**
   * Shared by all tests and by the proxy context. It is opened in openDatabase and closed in
   * close, so no test may close it.
   */
  private static Connection db;

  @TempDir
  Path dir;

  @BeforeAll
  static void openDatabase() throws Exception
  {
    // A new temporary directory for each run. Its path goes into the security.data property, and
    // LABELS/wal is made inside it, before the driver is created and the connection is opened.
    File data= Files.createTempDirectory("bd4labels").toFile();
    System.setProperty("security.data", data.getPath());
    new File(data, "LABELS/wal").mkdirs();
    new LDriver();
    db= new EngineConnection("jdbc:bd4://LABELS", "DBA", "SQL");
    try (Statement s= db.createStatement()) {
      s.executeUpdate("CREATE TABLE FAMILIAS (CODIGO INTEGER NOT NULL,NOMBRE CHAR(30) NOT NULL,PRIMARY KEY (CODIGO))");
    }
    try (PreparedStatement p= db.prepareStatement("INSERT INTO FAMILIAS (CODIGO,NOMBRE) VALUES (?,?)")) {
      String[] names= { "TORNILLERIA", "HERRAMIENTAS", "PINTURAS" };
      // Codes follow the array order: TORNILLERIA 1, HERRAMIENTAS 2, PINTURAS 3. Code order and
      // name order therefore differ, which is what the ordering checks rely on.
      for (int i= 0; i < names.length; i++) {
        p.setObject(1, i + 1);
        p.setObject(2, names[i]);
        p.executeUpdate();
      }
    }
  }

  @AfterAll
  static void close() throws Exception
  {
    db.close();
  }

  /** The main window as the report sees it: the connection, the company name, errors thrown. */
  static AppContext2 context()
  {
    // Only three methods are answered by name. handleError rethrows its argument, so an error
    // inside the report fails the test. Default interface methods run their own body, and any
    // other method returns null.
    InvocationHandler handler= (proxy, method, args) -> switch (method.getName()) {
      case "getConnection" -> db;
      case "getName" -> "FERRETERIA PRUEBAS";
      case "handleError" -> throw (Throwable) args[0];
      default -> method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : null;
    };
    return (AppContext2) Proxy.newProxyInstance(AppContext2.class.getClassLoader(),
      new Class<?>[] { AppContext2.class }, handler);
  }

  static DataRow params(boolean alphabetic)
  {
    DataRow params= new DataRow("INICIO", "FIN", "ALFABETICO");
    params.set("ALFABETICO", alphabetic);
    return params;
  }

  @Test
  void exportWritesTheCaptionsThenOneRowPerRecordInTheChosenOrder() throws Exception
  {
    LabelReport job= new LabelReport(context(), "Etiquetas de familias", "FAMILIAS", 3, 30, 2);
    job.setDestination("Excel");
    File file= dir.resolve("familias.xlsx").toFile();
    try (XlsxFileOutput out= new XlsxFileOutput(file)) {
      RowReader rows= job.createStreamWriter(out, db, params(true));
      // Each nextRow call writes one record, and the empty body drains the reader until it answers
      // false. The output is closed at the end of the try block, before the file is read back.
      while (rows.nextRow())
        ;
    }
    try (ReadableWorkbook book= new ReadableWorkbook(file)) {
      List<Row> rows= book.getFirstSheet().read();
      // The caption row plus one row per family. params(true) orders by name, so HERRAMIENTAS
      // (code 2) comes first. trim() is used because the CHAR(30) names may come back padded.
      assertEquals(4, rows.size());
      assertEquals("Código", rows.get(0).getCellText(0));
      assertEquals("Nombre", rows.get(0).getCellText(1));
      assertEquals("HERRAMIENTAS", rows.get(1).getCellText(1).trim());
      assertEquals(2, rows.get(1).getCellAsNumber(0).get().intValue());
      assertEquals("PINTURAS", rows.get(2).getCellText(1).trim());
      assertEquals("TORNILLERIA", rows.get(3).getCellText(1).trim());
    }
  }

  @Test
  void theDestinationChosenInTheDialogIsTheOneTheRunnerReads() throws Exception
  {
    LabelReport job= new LabelReport(context(), "Etiquetas de familias", "FAMILIAS", 3, 30, 2);
    // The dialog built the destination list: Pantalla, Impresora, PDF, Excel.
    ComboBox destinations= job.getDestinationOptions();
    assertEquals("Pantalla", job.getDestinationName());
    destinations.setSelectedIndex(3);
    assertEquals("Excel", job.getDestinationName());
    // After setFileTarget, index 4 exists and reads back as File, not as its caption.
    job.setFileTarget("Fichero de texto", "txt");
    destinations.setSelectedIndex(4);
    assertEquals("File", job.getDestinationName());
    // setDestination sets the name even for Mail, which is not one of the dialog's entries.
    job.setDestination("Mail");
    assertEquals("Mail", job.getDestinationName());
    job.setDestination("PDF");
    assertEquals("PDF", job.getDestinationName());
  }

  @Test
  void printedLabelsGoUnderTheCompanyNameOfTheFrame() throws Exception
  {
    LabelReport job= new LabelReport(context(), "Etiquetas de familias", "FAMILIAS", 3, 30, 2);
    // params(false) orders by code, so TORNILLERIA (1) must print before HERRAMIENTAS (2), the
    // reverse of name order.
    DataRow params= params(false);
    JobRunner runner= job.createRunner(params);
    Rectangle area= runner.getPageArea();
    // The body is laid out inside the bounds of the page frame. collectPages then joins the two
    // into pages, and the three records are expected to fit on one.
    ReportSection2 sheet= runner.createDefaultPage(area, db, params);
    ReportSection2 body= runner.createPrintable(sheet.getBounds(), db, params);
    List<ReportPage[]> pages= runner.collectPages(sheet, body);
    assertEquals(1, pages.size());
    String text= CompanyCreationTest.pdfPages(runner, pages, dir.resolve("familias.pdf").toFile()).get(0);
    assertTrue(text.contains("FERRETERIA PRUEBAS"), text);
    assertTrue(text.contains("Etiquetas de familias"), text);
    assertTrue(text.indexOf("TORNILLERIA") < text.indexOf("HERRAMIENTAS"), text);
    assertTrue(text.contains("PINTURAS"), text);
  }
}
