package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import lib.util.XDate;

/**
 * The CSV imports of sales orders (PRO_IMPORTARVENPEDIDOS) and delivery notes (PRO_IMPORTARVENALBARANES): a
 * file with its titles row and two rows of one reference, an article line and a line of text, makes one document
 * of the series chosen with both lines.
 */
class SalesCsvImportTest {

    @Test
    void aFileOfOneReferenceMakesAnOrderAndADeliveryNoteWithTheirLines() throws Exception {
	Connection year = CompanyCreationTest.year("GESTIMPCSV");
	ProcedureRegistry2.registerProcedures();
	try (Statement st = year.createStatement()) {
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',7,'OBRAS DEL NORTE SL')");
	    st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA,IVA,FORMAPAGO,PDTSERV,PDTFACT,PAGOSPDT) VALUES (7,'C',1,TRUE,1,0,0,0)");
	}
	year.commit();
	Path file = Files.createTempFile("importar", ".csv");
	Files.writeString(file, "Referencia;Nombre;Cliente\n\"P-1\";;7;0" + ";".repeat(27) + "\"1\";;;2;10,50;\n\"P-1\";;7;0"
		+ ";".repeat(27) + ";\"Montaje\";;1;5;\n");
	ReleaseMenuCatalog catalog = new ReleaseMenuCatalog();
	for (String[] job : new String[][] { { "PRO_IMPORTARVENPEDIDOS", "P", "VENPEDLIN" }, { "PRO_IMPORTARVENALBARANES", "V", "VENALBLIN" } }) {
	    SalesDialogBase imports = (SalesDialogBase) catalog.create(job[0], CompanyCreationTest.context(year, true), new AccountingParams(year));
	    imports.importForm.reset();
	    imports.importForm.dateField.setObject(new XDate(20260315));
	    imports.importForm.serieField.setObject(job[1]);
	    imports.importForm.familyField.setObject("1");
	    CsvImporter task = new CsvImporter(imports, file.toString());
	    for (int i = 0; i < 1500 && (task.isRunning() || CompanyCreationTest.rows(year, "SELECT LINEA FROM " + job[2]).size() < 2); i++)
		Thread.sleep(20);
	    assertEquals(List.of("1,1,null,2.000,10.5000", "2,null,Montaje,1.000,5.0000"),
		    CompanyCreationTest.rows(year, "SELECT LINEA,ARTICULO,NOMBRE,UNIDADES,PRECIO FROM " + job[2]));
	}
	year.close();
	CompanyCreationTest.main.close();
    }
}
