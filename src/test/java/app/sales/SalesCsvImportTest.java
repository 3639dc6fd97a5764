package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;

import lib.util.XDate;

/**
 * The CSV imports of sales orders (PRO_IMPORTARVENPEDIDOS) and delivery notes (PRO_IMPORTARVENALBARANES): a
 * file with its titles row and two rows of one reference, an article line and a line of text, makes one document
 * of the series chosen with both lines, after the line of its freight; the order adds its lines up.
 */
class SalesCsvImportTest {

    @Test
    void aFileOfOneReferenceMakesAnOrderAndADeliveryNoteWithTheirLines() throws Exception {
	Connection year = CompanyCreationTest.year("GESTIMPCSV");
	ProcedureRegistry2.registerProcedures();
	// The year's own customer 1, with freight that becomes the document's first line.
	Path file = Files.createTempFile("importar", ".csv");
	Files.writeString(file, "Referencia;Nombre;Cliente\n\"P-1\";;1;4,50" + ";".repeat(27) + "\"1\";;;2;10,50;\n\"P-1\";;1;4,50"
		+ ";".repeat(27) + ";\"Montaje\";;1;5;\n");
	ReleaseMenuCatalog catalog = new ReleaseMenuCatalog();
	for (String[] job : new String[][] { { "PRO_IMPORTARVENPEDIDOS", "P", "VENPEDLIN" }, { "PRO_IMPORTARVENALBARANES", "V", "VENALBLIN" } }) {
	    SalesDialogBase imports = (SalesDialogBase) catalog.create(job[0], CompanyCreationTest.context(year, true), new AccountingParams(year));
	    imports.importForm.reset();
	    imports.importForm.dateField.setObject(new XDate(20260315));
	    imports.importForm.serieField.setObject(job[1]);
	    imports.importForm.familyField.setObject("1");
	    // As the dialog's accept starts it, on the event thread.
	    CsvImporter[] task = new CsvImporter[1];
	    java.awt.EventQueue.invokeAndWait(() -> {
		try {
		    task[0] = new CsvImporter(imports, file.toString());
		} catch (java.sql.SQLException e) {
		    throw new IllegalStateException(e);
		}
	    });
	    for (int i = 0; i < 1500 && (task[0].isRunning() || CompanyCreationTest.rows(year, "SELECT LINEA FROM " + job[2]).size() < 3); i++)
		Thread.sleep(20);
	    assertEquals(List.of("1,null,Gastos de envío,1.000,4.5000", "2,1,null,2.000,10.5000", "3,null,Montaje,1.000,5.0000"),
		    CompanyCreationTest.rows(year, "SELECT LINEA,ARTICULO,NOMBRE,UNIDADES,PRECIO FROM " + job[2]));
	}
	assertEquals(List.of("30.50,30.50"), CompanyCreationTest.rows(year, "SELECT TOTPEDIDO,TOTPENDIENTE FROM VENPEDIDOS"));
	assertEquals(List.of("0.000", "0.000", "0.000"), CompanyCreationTest.rows(year, "SELECT UNISERVIDO FROM VENPEDLIN"));
	year.close();
	CompanyCreationTest.main.close();
    }
}
