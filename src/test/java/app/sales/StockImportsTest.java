/*
 * Runs each warehouse-menu import the way its dialog's accept would and checks the rows it left in
 * a shared company year. companyYear registers the procedures and creates the year with three
 * articles before any test runs, and close closes the year and the main connection after all of
 * them. run writes the CSV into the temporary directory, builds the import window from the menu
 * code, and constructs the task on the event thread. It then polls until the task stops running,
 * after which each test reads back its table.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The imports of the warehouse menu, each from a CSV file whose first line names its columns, with
 * the options its dialog starts with: adjustments (PRO_IMPORTARAJUSTES, IMPORTAR_AJUSTES), which move
 * the stock, breakdowns (PRO_IMPORTARDESGLOSES, IMPORTAR_ARTICDESGL), labels to print
 * (PRO_IMPORTARETIQUETAS) and photos (PRO_IMPORTARFOTOS).
 */
class StockImportsTest {

    /**
     * One connection is shared by all the tests, so each import writes into the same year.
     */
    private static Connection year;

    @TempDir
    Path dir;

    @BeforeAll
    static void companyYear() throws Exception {
	DatabaseServer.registerProcedures();
	year = CompanyCreationTest.year("GESTIMPALM");
	// Articles are inserted with zero costs, and the CSV lines name them by code.
	for (String article : new String[] { "'MESA','Mesa'", "'PATA','Pata'", "'TABLERO','Tablero'" })
	    CompanyCreationTest.execute(year, "INSERT INTO ARTICULOS (CODIGO,NOMBRE,COSTEBRUTO,COSTEFIJO) VALUES (" + article + ",0,0)");
    }

    @AfterAll
    static void close() throws Exception {
	year.close();
	CompanyCreationTest.main.close();
    }

    /** The process of the menu code on the file of the lines, as its dialog's accept starts it once a file is chosen. */
    private Path run(String code, String lines, Class<? extends TaskBase> task) throws Exception {
	// Without a display the test is skipped, not failed, since the window and its task need AWT.
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	Path file = dir.resolve(code + ".csv");
	// ISO-8859-1 is the encoding the file is written in for the import to read.
	Files.writeString(file, lines, StandardCharsets.ISO_8859_1);
	ImportWindow action = (ImportWindow) new ReleaseMenuCatalog().create(code, TreasuryJobsTest.context(year));
	// A one-element array lets the lambda hand the task out, since a lambda cannot assign a local
	// variable.
	TaskBase[] started = new TaskBase[1];
	EventQueue.invokeAndWait(() -> {
	    try {
		// The task takes the chosen file, or its path.
		var constructor = task.getDeclaredConstructors()[0];
		constructor.setAccessible(true);
		// The second parameter's type decides whether the task gets the path as a String or as a
		// File.
		started[0] = (TaskBase) constructor.newInstance(action, constructor.getParameterTypes()[1] == String.class ? file.toString() : file.toFile());
	    } catch (ReflectiveOperationException e) {
		// Runnable cannot throw checked exceptions, so reflection failures are rethrown unchecked,
		// and invokeAndWait passes them on.
		throw new IllegalStateException(e);
	    }
	});
	// The task already runs once constructed; the test waits at most 200 × 50 ms = 10 s, then
	// reads the results even if it is still running.
	for (int i = 0; i < 200 && started[0].isRunning(); i++) Thread.sleep(50);
	return file;
    }

    @Test
    void adjustmentsAreSavedAndMoveTheStock() throws Exception {
	// The second line stops before OBSERV, so its observation is saved as null.
	run("PRO_IMPORTARAJUSTES", "ALMACEN;FECHA;ARTICULO;SERIE;TIPO;CAJAS;UNIDADES;OBSERV\n1;10/03/2026;MESA;;1;0;25;Recuento\n1;11/03/2026;PATA;;1;0;4\n",
		AdjustmentsImportTask.class);
	assertEquals(List.of("MESA,25.000,Recuento", "PATA,4.000,null"), CompanyCreationTest.rows(year, "SELECT ARTICULO,UNIDADES,OBSERV FROM AJUSLIN ORDER BY ARTICULO"));
	// MESA and PATA had no stock rows, so after the adjustments their stock equals the adjusted
	// units, 25 and 4.
	assertEquals(List.of("MESA,25.000", "PATA,4.000"), CompanyCreationTest.rows(year, "SELECT ARTICULO,STOCKUNI FROM ARTICALM ORDER BY ARTICULO"));
    }

    @Test
    void breakdownsNameTheirMaterials() throws Exception {
	run("PRO_IMPORTARDESGLOSES", "ARTICULO;MATPRIMA;CAJAS;UNIDADES\nMESA;PATA;0;4\nMESA;TABLERO;0;1\n", ArticleBreakdownImportTask.class);
	assertEquals(List.of("MESA,PATA,4.000", "MESA,TABLERO,1.000"), CompanyCreationTest.rows(year, "SELECT ARTICULO,MATPRIMA,UNIDADES FROM ARTICDESGL"));
    }

    @Test
    void labelsJoinTheQueueToPrint() throws Exception {
	run("PRO_IMPORTARETIQUETAS", "ALMACEN;ARTICULO;SERIE;NUMERO\n1;MESA;;2\n1;PATA;;3\n", ArticleLabelImportTask.class);
	assertEquals(List.of("1,MESA,2", "1,PATA,3"), CompanyCreationTest.rows(year, "SELECT ALMACEN,ARTICULO,NUMERO FROM ARTICETIQ ORDER BY ARTICULO"));
    }

    @Test
    void aPhotoIsStoredForItsArticle() throws Exception {
	Path photo = dir.resolve("mesa.png");
	javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", photo.toFile());
	// The photo's full path goes unquoted into the FICHERO column, and the 4×4 PNG is written
	// before the import reads it.
	run("PRO_IMPORTARFOTOS", "ARTICULO;FICHERO\nMESA;" + photo + "\n", PhotoImportTask.class);
	assertEquals(List.of("MESA"), CompanyCreationTest.rows(year, "SELECT ARTICULO FROM ARTFOTOS"));
    }
}
