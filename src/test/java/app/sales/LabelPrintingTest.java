/*
 * Prints package labels for the shipments queued in VENALBATPRN and checks that printed shipments
 * leave the queue. The test inserts a label format with the sender's details, a carrier, a
 * customer and one delivery note of two packages. The LabelPrinting job renders them to PDF, and
 * the first page must show the sender, the destination, the phone, one label per package and the
 * carrier. markPrinted must then clear the queue flag. With a display, the same flow runs again
 * through the menu's window, where closing it and answering yes clears the flag.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bd4.jdbc.XDriver;

/** The labels of the shipments pending of package labels, printed from their window's values and
 * read back from the PDF; the printed shipments then leave the queue. */
class LabelPrintingTest
{
  @Test
  void pendingShipmentsPrintOneLabelPerPackageAndLeaveTheQueue(@TempDir Path dir) throws Exception
  {
    // The update procedure is registered by hand so the print can clear the queue flag.
    XDriver.addProcedure("VENALBATPRN_ACTUALIZAR", SalesDeliveryPrintUpdate.class);
    try (Connection year= CompanyCreationTest.year("GESTLABELS"); Statement st= year.createStatement()) {
      // Removing the year's formats leaves the one inserted next as format 1.
      st.executeUpdate("DELETE FROM FORATBULTOS");
      // A sheet of 2 rows by 4 columns of labels, with 5 between labels in each direction.
      st.executeUpdate("INSERT INTO FORATBULTOS (CODIGO,NOMBRE,PAGANCHURA,PAGALTURA,PAGMARSUP,PAGMARIZQ,PAGMARINF,PAGMARDER,"
        + "PAGFILAS,PAGCOLUMNAS,PAGSEPHTAL,PAGSEPVERT,RNOMBREF,RPOBLACION) VALUES (1,'BULTOS',210,297,10,10,10,10,2,4,5,5,'FERRETERIA EJEMPLO','BURGOS')");
      st.executeUpdate("INSERT INTO ATRANSPORTES (CODIGO,FORATBUL) VALUES (5,1)");
      st.executeUpdate("INSERT INTO ACREEDORES (TIPO,CODIGO) VALUES ('A',5)");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('A',5,'TRANSPORTES RAPIDOS')");
      st.executeUpdate("INSERT INTO CLIENTES (TIPO,CODIGO) VALUES ('C',43)");
      st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',43,'FERRETERIA SUR')");
      // BULTOS is 2, so the note needs two labels, numbered 1 of 2 and 2 of 2.
      CompanyCreationTest.insert(year, "INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,FECHA,CLIENTE,ATRANSPORTE,BULTOS,PESO,"
        + "ENOMBREF,EPOBLACION,ETELEFONO) VALUES (2026,'A',7,?,43,5,2,12.5,'OBRA NORTE','LEON','987000111')", 20260310);
      // IMPBUL set to TRUE is what queues this note for package labels.
      st.executeUpdate("INSERT INTO VENALBATPRN (ANYO,SERIE,NUMERO,IMPBUL) VALUES (2026,'A',7,TRUE)");

      LabelPrinting report= new LabelPrinting(CompanyCreationTest.context(year, true), null);
      DataRow params= report.getFrame().getParams();
      params.set("FORMATO", 1);
      JobRunner runner= report.createRunner(params);
      String text= CompanyCreationTest.pdfPages(runner,
        runner.collectPages(null, runner.createPrintable(runner.getPageArea(), year, params)), dir.resolve("etiquetas.pdf").toFile()).get(0);
      assertTrue(text.contains("Remitente: FERRETERIA EJEMPLO"), text);
      assertTrue(text.contains("OBRA NORTE"), text);
      assertTrue(text.contains("LEON") && text.contains("Tel: 987000111"), text);
      assertTrue(text.contains("Bulto 1 de 2") && text.contains("Bulto 2 de 2"), text);
      assertTrue(text.contains("Agencia: TRANSPORTES RAPIDOS"), text);

      // Marking the selection as printed must set IMPBUL back to false.
      report.markPrinted(report.selectionArray(), year);
      ResultSet rs= st.executeQuery("SELECT IMPBUL FROM VENALBATPRN");
      assertTrue(rs.next());
      assertFalse(rs.getBoolean(1));

      // From its window: Aceptar prints and the window stays; closing it asks, and "Sí" takes the shipment out of the queue.
      if (java.awt.GraphicsEnvironment.isHeadless()) return;
      // Queued again so the window flow has something to print.
      st.executeUpdate("UPDATE VENALBATPRN SET IMPBUL=TRUE");
      LabelPrinting job= (LabelPrinting) new ReleaseMenuCatalog().create("INF_ETIQBULTOS", CompanyCreationTest.context(year, true), new AccountingParams(year));
      LabelMenu window= (LabelMenu) job.getFrame();
      window.getParams().set("FORMATO", 1);
      job.setDestination("Pantalla");
      java.awt.EventQueue.invokeAndWait(window::accept);
      // Up to 100 polls of 50 ms until the job holds a selection, that is, until the print has
      // run.
      for (int i= 0; i < 100 && !job.hasSelection(); i++) Thread.sleep(50);
      java.awt.EventQueue.invokeLater(window::doDefaultCloseAction);
      javax.swing.JOptionPane question= DesktopStartTest.find(javax.swing.JOptionPane.class);
      // Answering the closing question with yes takes the shipment out of the queue.
      java.awt.EventQueue.invokeAndWait(() -> question.setValue("S\u00ed"));
      // Polls until the flag is no longer true, at most about five seconds.
      for (int i= 0; i < 100 && CompanyCreationTest.rows(year, "SELECT IMPBUL FROM VENALBATPRN").equals(List.of("true")); i++) Thread.sleep(50);
      assertEquals(List.of("false"), CompanyCreationTest.rows(year, "SELECT IMPBUL FROM VENALBATPRN"));
      // All windows are disposed so none outlive the test.
      java.awt.EventQueue.invokeAndWait(() -> { for (java.awt.Window w : java.awt.Window.getWindows()) w.dispose(); });
    }
    // The year's connection has closed with the try block; the main connection closes last.
    CompanyCreationTest.main.close();
  }
}
