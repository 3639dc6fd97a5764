/*
 * Imports a two-line CSV into a new company year and checks that the existing article TOR keeps
 * its name and cost while the new TUE is added with the name and cost from its line. The action
 * comes from the release menu catalog, and the task is built on the event thread as the dialog
 * does. The test then polls until the task stops running before reading ARTICULOS.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The import of articles from a CSV file (PRO_IMPORTARARTICULOS: ArticleImportAction, its task over
 * IMPORTAR_ARTICULOS) with the options its dialog starts with: new codes are added, existing ones kept. */
class ArticleImportTest
{
  @Test
  void newArticlesAreAddedAndExistingOnesKept(@TempDir Path dir) throws Exception
  {
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
    DatabaseServer.registerProcedures();
    try (Connection year= CompanyCreationTest.year("GESTIMPART"); Statement st= year.createStatement()) {
      st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,COSTEBRUTO) VALUES ('TOR','TORNILLO','1',0.10)");
      Path file= dir.resolve("articulos.csv");
      // Fields are separated by semicolons and use decimal commas, written in ISO-8859-1. TOR's
      // line carries a different name and cost, which would show if existing codes were
      // overwritten.
      Files.writeString(file, "TOR;TORNILLO NUEVO;1;;1;0,20\nTUE;TUERCA 8 MM;1;8412345678905;1;0,05;0,12\n",
        StandardCharsets.ISO_8859_1);
      ArticleImportAction action= (ArticleImportAction) new ReleaseMenuCatalog().create("PRO_IMPORTARARTICULOS",
        TreasuryJobsTest.context(year));
      // As the dialog's accept starts it, on the event thread.
      TaskBase[] task= new TaskBase[1];
      // The one-element array hands the task back to the test thread, and the constructor's
      // IOException is rethrown unchecked because the Runnable cannot throw it.
      EventQueue.invokeAndWait(() -> {
        try {
          task[0]= new ArticleImportTask(action, file.toString());
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      });
      // Waits at most 200 times 50 ms, about ten seconds; if the task is still running by then,
      // the assertion reads whatever rows exist.
      for (int i= 0; i < 200 && task[0].isRunning(); i++) Thread.sleep(50);
      // TOR keeps 0.10 and its old name, while TUE takes 0,05 from its line as its cost.
      assertEquals(List.of("TOR,TORNILLO,0.10", "TUE,TUERCA 8 MM,0.05"),
        CompanyCreationTest.rows(year, "SELECT CODIGO,NOMBRE,COSTEBRUTO FROM ARTICULOS WHERE CODIGO='TOR' OR CODIGO='TUE' ORDER BY CODIGO"));
    }
    // Closes the main connection held by CompanyCreationTest, after the try block has closed the
    // year connection.
    CompanyCreationTest.main.close();
  }
}
