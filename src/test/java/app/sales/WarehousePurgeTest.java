/*
 * Builds a new main database and company year, adds one adjustment with its line and one transfer
 * with its line for each of 2025 and 2026, plus a serial. It then runs the purge with 2025 typed
 * and checks both the messages and the rows left.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;

/** The clean-up of the warehouse (PRO_DEPURARALMACEN: WarehouseDebugWindow over DEPURAR_ALMACEN) up to the
 * year typed, with the options its window starts with: the adjustments and transfers of that year and before
 * go, the serials stay. */
class WarehousePurgeTest {

    @Test
    void adjustmentsAndTransfersUpToTheYearGoAndTheSerialsStay() throws Exception {
	CompanyCreationTest.mainDatabase("GESTDEPALM");
	CompanyCreationTest.create(1);
	DatabaseServer.registerProcedures();
	try (Connection year = new EngineConnection("jdbc:bd4://GESTDEPALM_2026_1", "DBA", "SQL"); Statement st = year.createStatement()) {
	    // There is one of each for each year, so the counts in the messages show that only the
	    // 2025 rows went.
	    for (int y : new int[] {2025, 2026}) {
		st.executeUpdate("INSERT INTO AJUSTES (ALMACEN, FECHA) VALUES (1, '" + y + "-06-30')");
		st.executeUpdate("INSERT INTO AJUSLIN (ALMACEN, FECHA, LINEA, ARTICULO) VALUES (1, '" + y + "-06-30', 1, 'TOR')");
		st.executeUpdate("INSERT INTO TRASPASOS (ANYO, NUMERO, ALMSAL, ALMENT) VALUES (" + y + ", 1, 1, 2)");
		st.executeUpdate("INSERT INTO TRASPLIN (ANYO, NUMERO, LINEA, ARTICULO) VALUES (" + y + ", 1, 1, 'TOR')");
	    }
	    st.executeUpdate("INSERT INTO ARTSERIES (ARTICULO, SERIE) VALUES ('TOR', 'L1')");

	    WarehouseDebugWindow job = (WarehouseDebugWindow) new ReleaseMenuCatalog().create("PRO_DEPURARALMACEN",
		    TreasuryJobsTest.context(year), new AccountingParams(year));
	    ((WarehouseDebugOptions) job.dialog).headerField.setObject(2025);
	    assertEquals(List.of("Depurando fabricaciones: 0", "Depurando ajustes: 1", "Depurando traspasos: 1"), SalesCleanupJobTest.messages(job, year));

	    // Dates come back as dd-MM-yyyy; only the 2026 row remains in each of the four tables.
	    assertEquals(List.of("30-06-2026"), CompanyCreationTest.rows(year, "SELECT FECHA FROM AJUSTES"));
	    assertEquals(List.of("30-06-2026"), CompanyCreationTest.rows(year, "SELECT FECHA FROM AJUSLIN"));
	    assertEquals(List.of("2026"), CompanyCreationTest.rows(year, "SELECT ANYO FROM TRASPASOS"));
	    assertEquals(List.of("2026"), CompanyCreationTest.rows(year, "SELECT ANYO FROM TRASPLIN"));
	    // The serial is kept even after the purge has run.
	    assertEquals(List.of("L1"), CompanyCreationTest.rows(year, "SELECT SERIE FROM ARTSERIES"));
	}
	// Closes the main connection once the try has closed the year connection.
	CompanyCreationTest.main.close();
    }
}
