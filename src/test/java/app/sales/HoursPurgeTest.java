/*
 * Creates a company year and fills OPERHORAS with three time records. It then runs the purge job
 * built from the menu catalog with a cutoff of 1 January 2026, and checks its messages and the
 * rows left.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import lib.util.XDate;

/** The clean-up of the time records (PRO_DEPURAROPERHORAS: HoursDebugWindow over DEPURAR_OPERHORAS) before the date typed. */
class HoursPurgeTest {

    @Test
    void theRecordsBeforeTheDateGoEvenSeveralOfOneDay() throws Exception {
	CompanyCreationTest.mainDatabase("GESTDEPHOR");
	CompanyCreationTest.create(1);
	DatabaseServer.registerProcedures();
	try (Connection year = new EngineConnection("jdbc:bd4://GESTDEPHOR_2026_1", "DBA", "SQL"); Statement st = year.createStatement()) {
	    st.executeUpdate("INSERT INTO OPERHORAS (OPERARIO, FECHA, HORAINI, HORAFIN) VALUES (1, '2025-03-02', '08:00:00', '13:00:00')");
	    st.executeUpdate("INSERT INTO OPERHORAS (OPERARIO, FECHA, HORAINI, HORAFIN) VALUES (1, '2025-03-02', '15:00:00', '18:00:00')");
	    st.executeUpdate("INSERT INTO OPERHORAS (OPERARIO, FECHA, HORAINI, HORAFIN) VALUES (1, '2026-03-02', '08:00:00', '13:00:00')");
	    year.commit();

	    // The catalog builds the job by its menu name. Its dialog is a WorkerLogCleanupPanel whose
	    // cutoff field is set directly.
	    HoursDebugWindow job = (HoursDebugWindow) new ReleaseMenuCatalog().create("PRO_DEPURAROPERHORAS",
		    TreasuryJobsTest.context(year), new AccountingParams(year));
	    ((WorkerLogCleanupPanel) job.dialog).cutoffDate.setObject(new XDate(20260101));
	    // Both records of 2 March 2025 go, so the message counts 2. Only the 2026 record remains.
	    assertEquals(List.of("Depurando registro horario: 2"), SalesCleanupJobTest.messages(job, year));
	    assertEquals(List.of("02-03-2026"), CompanyCreationTest.rows(year, "SELECT FECHA FROM OPERHORAS"));
	}
	CompanyCreationTest.main.close();
    }
}
