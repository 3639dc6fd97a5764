/*
 * Builds entries, their lines and a posted collection record on a fresh database, then runs the
 * renumbering task the way its window starts it. It checks that entry codes follow date order and
 * that each line and the COBROSREM record move to their entry's new code.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.EventQueue;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;

/** The renumbering of the journal entries (PRO_RENUMERARASIENTOS) as its window's task runs it: lines and posted records follow. */
class SeatRenumberTest {

    @Test
    void entriesAreNumberedInDateOrderWithTheirLines() throws Exception {
	// As ProcedureRegistry2 registers it.
	XDriver.addProcedure("ASIENTOS_RENUMERAR", EntryRenumberer.class);
	try (Connection c = new EngineConnection(TestServer.url("RENUMASIENTOS"), "DBA", "SQL"); Statement st = c.createStatement()) {
	    st.executeUpdate("CREATE TABLE ASIENTOS (CODIGO INTEGER NOT NULL, FECHA DATE, PRIMARY KEY (CODIGO))");
	    st.executeUpdate("CREATE TABLE APUNTES (ASIENTO INTEGER NOT NULL, LINEA INTEGER NOT NULL, CUENTA CHAR(8), PRIMARY KEY (ASIENTO, LINEA))");
	    // Codes 1, 2, 3 and 7 are out of date order and leave a gap, and entry 2 has no lines.
	    st.executeUpdate("INSERT INTO ASIENTOS (CODIGO,FECHA) VALUES (1,'2024-03-02')");
	    st.executeUpdate("INSERT INTO ASIENTOS (CODIGO,FECHA) VALUES (2,'2024-03-01')");
	    st.executeUpdate("INSERT INTO ASIENTOS (CODIGO,FECHA) VALUES (3,'2024-03-01')");
	    st.executeUpdate("INSERT INTO ASIENTOS (CODIGO,FECHA) VALUES (7,'2024-02-15')");
	    st.executeUpdate("INSERT INTO APUNTES (ASIENTO,LINEA,CUENTA) VALUES (1,1,'57000001')");
	    st.executeUpdate("INSERT INTO APUNTES (ASIENTO,LINEA,CUENTA) VALUES (3,1,'70000003')");
	    st.executeUpdate("INSERT INTO APUNTES (ASIENTO,LINEA,CUENTA) VALUES (7,1,'43000007')");
	    st.executeUpdate("INSERT INTO APUNTES (ASIENTO,LINEA,CUENTA) VALUES (7,2,'70000007')");
	    // A record posted to entry 7.
	    st.executeUpdate("CREATE TABLE COBROSREM (COBRO INTEGER NOT NULL, ASIENTO INTEGER, PRIMARY KEY (COBRO))");
	    st.executeUpdate("INSERT INTO COBROSREM (COBRO,ASIENTO) VALUES (1,7)");
	    c.commit();

	    SeatRenumberFrame window = (SeatRenumberFrame) new DebugMenuCatalog().create("PRO_RENUMERARASIENTOS", TreasuryJobsTest.context(c));
	    SeatRenumberTask[] task = new SeatRenumberTask[1];
	    // The task is built on the event dispatch thread, as the window does, and the one-element
	    // array lets the lambda hand it back.
	    EventQueue.invokeAndWait(() -> task[0] = new SeatRenumberTask(window));
	    // Polls up to 250 times at 20 ms, about five seconds, until the task stops running and the
	    // window's started flag drops.
	    for (int i = 0; i < 250 && (task[0].isRunning() || window.started); i++) Thread.sleep(20);

	    // Entries of the same date keep their order (2 before 3).
	    assertEquals(List.of("1,15-02-2024", "2,01-03-2024", "3,01-03-2024", "4,02-03-2024"),
		    CompanyCreationTest.rows(c, "SELECT CODIGO,FECHA FROM ASIENTOS ORDER BY CODIGO"));
	    // Lines move with their entry: the two lines of entry 7 become entry 1's, the line of
	    // entry 3 stays under 3, and the line of entry 1 moves to 4.
	    assertEquals(List.of("1,1,43000007", "1,2,70000007", "3,1,70000003", "4,1,57000001"),
		    CompanyCreationTest.rows(c, "SELECT ASIENTO,LINEA,CUENTA FROM APUNTES ORDER BY ASIENTO,LINEA"));
	    // The record posted to entry 7 now points at entry 1.
	    assertEquals(List.of("1,1"), CompanyCreationTest.rows(c, "SELECT COBRO,ASIENTO FROM COBROSREM"));
	}
    }
}
