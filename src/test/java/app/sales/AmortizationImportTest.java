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
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The import of fixed-asset cards (PRO_IMPORTARAMORTIZ: ImportOptionsPanel, its task over AMORTIZ_INSERT): two
 * cards of a new type, the type made with its accounts, each card with its data and planned end.
 */
class AmortizationImportTest {

    @Test
    void twoCardsAndTheirTypeAreImported(@TempDir Path dir) throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	DatabaseServer.registerProcedures();
	try (Connection year = CompanyCreationTest.year("GESTIMPAMORT")) {
	    // The type's accounts stand in the chart, which its accounts refer to.
	    int length = new AccountingParams(year).getMovementLevel();
	    AccountAssigner accounts = new AccountAssigner();
	    accounts.setConnection(year);
	    for (String account : new String[] { "217.1", "281.7", "681.1" }) accounts.assign(AccountBinder.format(length, account), "Equipos");
	    Path file = dir.resolve("amortizaciones.csv");
	    // The first row names the columns.
	    Files.writeString(file, "TIPO;CODIGO;NOMBRE;MATERIAL;FECHAADQ;CUINMOV;CUAMACU;CUDOTAC;COSTEINI;TIPONOMBRE;FECHAINI;METODO;"
		    + "RESIDUAL;ACUMIMP;COEF;ACUMULADA\n7;1;PORTATIL;1;15/01/2026;217.1;281.7;681.1;1200,00;Equipos informáticos;01/02/2026;1;0;0;25,00;0\n"
		    + "7;2;IMPRESORA;1;20/01/2026;217.1;281.7;681.1;400,00;Equipos informáticos;01/02/2026;1;40,00;0;25,00;0\n",
		    StandardCharsets.UTF_8);
	    ImportOptionsPanel panel = (ImportOptionsPanel) new DebugMenuCatalog().create("PRO_IMPORTARAMORTIZ",
		    TreasuryJobsTest.context(year));
	    // As the options' accept starts it, on the event thread.
	    TaskBase[] task = new TaskBase[1];
	    EventQueue.invokeAndWait(() -> {
		try {
		    task[0] = new AmortizationImportTask(panel, file.toString());
		} catch (IOException e) {
		    throw new UncheckedIOException(e);
		}
	    });
	    for (int i = 0; i < 200 && task[0].isRunning(); i++) Thread.sleep(50);
	    assertEquals(List.of("7,Equipos informáticos,true," + AccountBinder.format(length, "217.1") + ","
		    + AccountBinder.format(length, "681.1")),
		    CompanyCreationTest.rows(year, "SELECT CODIGO,NOMBRE,MATERIAL,CUINMOV,CUDOTAC FROM AMORTIP WHERE CODIGO=7"));
	    assertEquals(List.of("7,1,PORTATIL,15-01-2026,31-01-2030", "7,2,IMPRESORA,20-01-2026,31-01-2030"),
		    CompanyCreationTest.rows(year, "SELECT TIPO,CODIGO,NOMBRE,FECHAADQ,FECHAFIN FROM AMORTIZ ORDER BY CODIGO"));
	    assertEquals(List.of("1,01-02-2026,1200.00,0.00,25.00", "2,01-02-2026,400.00,40.00,25.00"),
		    CompanyCreationTest.rows(year, "SELECT CODIGO,FECHAINI,COSTEINI,RESIDUAL,COEF FROM AMORDAT ORDER BY CODIGO"));
	}
	CompanyCreationTest.main.close();
    }
}
