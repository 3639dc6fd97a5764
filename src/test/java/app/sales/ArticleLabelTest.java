/*
 * Both tests create a company year, load a label format into FORARTICETIQ, queue labels in
 * ARTICETIQ and build the INF_ARTICETIQ job from the release menu catalog. The first test drives
 * the job's runner directly: it renders pages into a temporary PDF and checks the text of the
 * first page. The second goes through the window's accept, answers the confirmation dialog and
 * waits for the queue to empty. Each test closes the shared main connection at the end.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/** The print of the article labels pending in a warehouse (INF_ARTICETIQ: ArticleLabelModule over the
 * INF_ARTICETIQ procedure) on a label format, read back from the PDF. */
class ArticleLabelTest
{
  @Test
  void pendingLabelsPrintTheNameThePriceAndTheExpiryOfTheirSerial() throws Exception
  {
    // The job's constructor builds its options dialog.
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
    DatabaseServer.registerProcedures();
    try (Connection year= CompanyCreationTest.year("GESTARTETIQ"); Statement st= year.createStatement()) {
      // Clears any format already in the new year, so format 1 is the one inserted here.
      st.executeUpdate("DELETE FROM FORARTICETIQ");
      // Format 1 is a 3 by 8 grid on a page of 2100 by 2970. It prints the name, code, serial,
      // price and expiry without barcodes, labels the expiry Cad. and formats dates as dd/MM/yyyy.
      st.executeUpdate("INSERT INTO FORARTICETIQ (CODIGO,NOMBRE,PAGANCHURA,PAGALTURA,PAGMARSUP,PAGMARIZQ,PAGMARINF,PAGMARDER,"
        + "PAGFILAS,PAGCOLUMNAS,PAGSEPHTAL,PAGSEPVERT,XNOMBRE,XCODIGO,XCBCODIGO,XSERIE,XCBSERIE,XPRECIO,XCADUCIDAD,CADUCIDAD,"
        + "XOBSERV,COMADECIMAL,FFECHACAD) VALUES (1,'ETIQUETA 3X8',2100,2970,100,50,100,50,3,8,0,0,TRUE,TRUE,FALSE,TRUE,FALSE,"
        + "TRUE,TRUE,'Cad.',FALSE,TRUE,'dd/MM/yyyy')");
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,MEDIDA,PVENTAIVA) VALUES ('TOR','TORNILLO 10 MM','1','UD',1.5)");
      // Serial L7 expires on 2027-06-30, which the format prints as 30/06/2027.
      st.executeUpdate("INSERT INTO ARTSERIES (ARTICULO,SERIE,CADUCIDAD) VALUES ('TOR','L7','2027-06-30')");
      // NUMERO 2 asks for two copies of this label in warehouse 1.
      st.executeUpdate("INSERT INTO ARTICETIQ (CODIGO,ALMACEN,ARTICULO,SERIE,NUMERO) VALUES (1,1,'TOR','L7',2)");
      // A washer queued for no label, then a nail for one.
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,PVENTAIVA) VALUES ('ARA','ARANDELA',1)");
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,PVENTAIVA) VALUES ('CLA','CLAVO',1)");
      st.executeUpdate("INSERT INTO ARTICETIQ (CODIGO,ALMACEN,ARTICULO,NUMERO) VALUES (2,1,'ARA',0)");
      st.executeUpdate("INSERT INTO ARTICETIQ (CODIGO,ALMACEN,ARTICULO,NUMERO) VALUES (3,1,'CLA',1)");
      ReportJob job= (ReportJob) new ReleaseMenuCatalog().create("INF_ARTICETIQ", CompanyCreationTest.context(year, false),
        new AccountingParams(year));
      // The job gets warehouse 1, format 1 and INICIO 1 through a parameter row set directly
      // instead of through its window.
      DataRow params= new DataRow("ALMACEN", "FORMATO", "INICIO");
      params.set("ALMACEN", 1);
      params.set("FORMATO", 1);
      params.set("INICIO", 1);
      JobRunner runner= job.createRunner(params);
      // The printable is built for the runner's page area on the year connection, and collectPages
      // returns the rendered pages that pdfPages then writes to the file.
      List<ReportPage[]> pages= runner.collectPages(null, runner.createPrintable(runner.getPageArea(), year, params));
      File file= File.createTempFile("etiquetas", ".pdf");
      // Only the first page is read, since the three labels fit well inside one sheet of 24.
      String text= CompanyCreationTest.pdfPages(runner, pages, file).get(0);
      file.delete();
      // Two copies (NUMERO) of the label, each with the name, the serial, the price per unit and the serial's expiry.
      assertTrue(text.indexOf("TORNILLO 10 MM") != text.lastIndexOf("TORNILLO 10 MM") && text.contains("L 7"), text);
      assertTrue(text.contains("1,50") && text.contains("€  /  UD") && text.contains("Cad.:  30/06/2027"), text);
      assertTrue(text.contains("CLAVO") && !text.contains("ARANDELA"), text);
    }
    CompanyCreationTest.main.close();
  }

  @Test
  void aceptarPrintsThePendingLabelsAndTheAnswerTakesThemOutOfTheQueue() throws Exception
  {
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
    DatabaseServer.registerProcedures();
    try (Connection year= CompanyCreationTest.year("GESTARTETIQW"); Statement st= year.createStatement()) {
      st.executeUpdate("DELETE FROM FORARTICETIQ");
      // This format prints only the name and the price, on a page of 210 by 297.
      st.executeUpdate("INSERT INTO FORARTICETIQ (CODIGO,NOMBRE,PAGANCHURA,PAGALTURA,PAGMARSUP,PAGMARIZQ,PAGMARINF,PAGMARDER,"
        + "PAGFILAS,PAGCOLUMNAS,PAGSEPHTAL,PAGSEPVERT,XNOMBRE,XPRECIO) VALUES (1,'ETIQUETA 3X8',210,297,10,5,10,5,3,8,0,0,TRUE,TRUE)");
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,PVENTAIVA) VALUES ('TUE','TUERCA 10 MM',0.25)");
      // Three copies of TUE are queued, and this queue row is what the answer deletes.
      st.executeUpdate("INSERT INTO ARTICETIQ (CODIGO,ALMACEN,ARTICULO,NUMERO) VALUES (1,1,'TUE',3)");
      ReportJob job= (ReportJob) new ReleaseMenuCatalog().create("INF_ARTICETIQ", CompanyCreationTest.context(year, false),
        new AccountingParams(year));
      // The job's frame is the label print window, whose parameters are set as a user would before
      // pressing Aceptar.
      LabelPrintTask window= (LabelPrintTask) job.getFrame();
      window.getParams().set("ALMACEN", 1);
      window.getParams().set("FORMATO", 1);
      job.setDestination("Pantalla");
      // Aceptar prints the labels, then asks whether they are no longer pending: "Sí" deletes them.
      EventQueue.invokeLater(window::accept);
      JOptionPane question= DesktopStartTest.find(JOptionPane.class);
      // Setting the option pane's value to the Sí button text answers the question on the event
      // thread.
      EventQueue.invokeAndWait(() -> question.setValue("S\u00ed"));
      // Polls every 50 ms, for about five seconds at most, until the queue is empty.
      for (int i= 0; i < 100 && !CompanyCreationTest.rows(year, "SELECT CODIGO FROM ARTICETIQ").isEmpty(); i++)
        Thread.sleep(50);
      assertEquals(List.of(), CompanyCreationTest.rows(year, "SELECT CODIGO FROM ARTICETIQ"));
      // Disposes every open window, the label window included, so they do not remain after the
      // test.
      EventQueue.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
    }
    CompanyCreationTest.main.close();
  }
}
