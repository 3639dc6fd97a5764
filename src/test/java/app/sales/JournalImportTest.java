package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;

/** The import of journal entries from a CSV file (PRO_IMPORTARASIENTOS) as its window's task runs it. */
class JournalImportTest {

    @Test
    void eachEntryOfTheFileIsPostedWithItsLines() throws Exception {
	// As ProcedureRegistry2 registers it.
	XDriver.addProcedure("IMPORTAR_ASIENTOS", JournalImporter.class);
	try (Connection c = new EngineConnection(TestServer.url("IMPASIENTOS"), "DBA", "SQL"); Statement st = c.createStatement()) {
	    JournalPostingTest.createLedger(st);
	    // The import locks these two as well.
	    st.executeUpdate("CREATE TABLE ACUMDIA (FECHA DATE NOT NULL, PRIMARY KEY (FECHA))");
	    st.executeUpdate("CREATE TABLE IMPUTACIONES (CODIGO CHAR(4) NOT NULL, NOMBRE CHAR(30), PRIMARY KEY (CODIGO))");
	    AccountAssigner accounts = new AccountAssigner();
	    accounts.setConnection(c);
	    st.executeUpdate("INSERT INTO CUENTAS (CODIGO, NOMBRE, NIVEL) VALUES ('4300', 'Clientes', 4)");
	    accounts.assign("43000001", "Cliente uno");
	    accounts.assign("70000001", "Ventas");
	    accounts.close();
	    File csv = File.createTempFile("asientos", ".csv");
	    // The first line names the columns; the import starts on the second, as every CSV import does.
	    Files.writeString(csv.toPath(), "ASIENTO;FECHA;CUENTA;DH;IMPORTE\n1;15/02/2024;43000001;D;121,00\n1;15/02/2024;70000001;H;121,00\n"
		    + "2;20/02/2024;70000001;D;10,50\n2;20/02/2024;43000001;H;10,50\n");

	    JournalImport window = (JournalImport) new DebugMenuCatalog().create("PRO_IMPORTARASIENTOS", TreasuryJobsTest.context(c));
	    window.columnHelper.reset();
	    DocumentImportTask[] task = new DocumentImportTask[1];
	    EventQueue.invokeAndWait(() -> {
		try {
		    task[0] = new DocumentImportTask(window, csv.getPath());
		} catch (Exception e) {
		    throw new IllegalStateException(e);
		}
	    });
	    for (int i = 0; i < 250 && task[0].isRunning(); i++) Thread.sleep(20);

	    assertEquals(List.of("15-02-2024,121.00,121.00", "20-02-2024,10.50,10.50"),
		    CompanyCreationTest.rows(c, "SELECT FECHA,DEBE,HABER FROM ASIENTOS ORDER BY CODIGO"));
	    assertEquals(List.of("1,43000001,true", "2,70000001,false", "1,70000001,true", "2,43000001,false"),
		    CompanyCreationTest.rows(c, "SELECT LINEA,CUENTA,ESDEBE FROM APUNTES ORDER BY ASIENTO,LINEA"));
	}
    }
}
