/*
 * Runs the received-VAT renumbering the way its window starts it. The test registers
 * IVASOP_RENUMERAR, seeds records out of date order in two series and two years, and starts a
 * VatRenumberTask on the event thread for year 2026. It then polls until the task stops and checks
 * the numbers left in the table.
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

/** The renumbering of the received VAT records (IVASOP_RENUMERAR) as its window's task runs it. */
class VatRenumberTest {

    @Test
    void recordsAreNumberedInDateOrderWithinEachSeriesOfTheYear() throws Exception {
	// As ProcedureRegistry2 registers it.
	XDriver.addProcedure("IVASOP_RENUMERAR", VatRecordRenumberer.class);
	CompanyCreationTest.mainDatabase("GESTRENUMIVA");
	CompanyCreationTest.create(1);
	try (Connection c = new EngineConnection("jdbc:bd4://GESTRENUMIVA_2026_1", "DBA", "SQL"); Statement st = c.createStatement()) {
	    st.executeUpdate("INSERT INTO IVASOP (ANYO,SERIE,NUMERO,FECHAREG) VALUES (2026,'R',1,'2026-03-02')");
	    st.executeUpdate("INSERT INTO IVASOP (ANYO,SERIE,NUMERO,FECHAREG) VALUES (2026,'R',2,'2026-03-01')");
	    st.executeUpdate("INSERT INTO IVASOP (ANYO,SERIE,NUMERO,FECHAREG) VALUES (2026,'R',5,'2026-01-15')");
	    st.executeUpdate("INSERT INTO IVASOP (ANYO,SERIE,NUMERO,FECHAREG) VALUES (2026,'S',4,'2026-02-01')");
	    st.executeUpdate("INSERT INTO IVASOP (ANYO,SERIE,NUMERO,FECHAREG) VALUES (2025,'R',9,'2026-01-01')");
	    c.commit();

	    VatRenumberFrame window = new VatRenumberFrame(TreasuryJobsTest.context(c), new AccountingParams(c));
	    window.yearField.setObject(2026);
	    VatRenumberTask[] task = new VatRenumberTask[1];
	    // The task is created on the Swing event thread. The one-element array carries it out of
	    // the lambda.
	    EventQueue.invokeAndWait(() -> task[0] = new VatRenumberTask(window));
	    // Waits at most 250 × 20 ms = 5 s; if the task is still running after that, the assertions
	    // run anyway.
	    for (int i = 0; i < 250 && task[0].isRunning(); i++) Thread.sleep(20);

	    // Each series of the year starts at 1; another year's record stays as it was.
	    assertEquals(List.of("2025,R,9,01-01-2026", "2026,R,1,15-01-2026", "2026,R,2,01-03-2026", "2026,R,3,02-03-2026", "2026,S,1,01-02-2026"),
		    CompanyCreationTest.rows(c, "SELECT ANYO,SERIE,NUMERO,FECHAREG FROM IVASOP ORDER BY ANYO,SERIE,NUMERO"));
	}
	CompanyCreationTest.main.close();
    }
}
