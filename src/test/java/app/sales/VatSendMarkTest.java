/*
 * Opens the issued VAT series window and a VatSendDialog on it, picks series A and runs
 * onCalculate. It then checks that only series A's records lose their pending-to-send flag. The
 * test is skipped when no display is available.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;

/** The tax sending of a VAT series (run under Xvfb): its records pending to send are marked as sent, the other series' stay. */
class VatSendMarkTest {

    @Test
    void theSeriesRecordsAreMarkedAsSent() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	// The dialog's queries go through QUERYX, so it must be registered before the window is built.
	XDriver.addProcedure("QUERYX", ExtendedQuery.class);
	CompanyCreationTest.mainDatabase("GESTIVAENV");
	CompanyCreationTest.create(1);
	try (Connection year = new EngineConnection("jdbc:bd4://GESTIVAENV_2026_1", "DBA", "SQL"); Statement st = year.createStatement()) {
	    // All three records start pending to send; only the series chosen below should change.
	    st.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,FECHAREG,TRIBPDTENV) VALUES (2026,'A',1,'2026-03-01',TRUE)");
	    st.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,FECHAREG,TRIBPDTENV) VALUES (2026,'A',2,'2026-03-15',TRUE)");
	    st.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,FECHAREG,TRIBPDTENV) VALUES (2026,'B',1,'2026-03-15',TRUE)");
	    year.commit();
	    VatModuleFrame frame = new VatModuleFrame(TreasuryJobsTest.context(year), new AccountingParams(year), "IVASREP",
		    "Series de IVA repercutido");
	    VatSendDialog dialog = new VatSendDialog(frame);
	    dialog.serie.setObject("A");
	    dialog.onCalculate();
	    // Rows are ordered by SERIE and NUMERO: A.1 and A.2 are now false, while B.1 keeps true.
	    assertEquals(List.of("A,false", "A,false", "B,true"),
		    CompanyCreationTest.rows(year, "SELECT SERIE,TRIBPDTENV FROM IVAREP ORDER BY SERIE,NUMERO"));
	    dialog.dispose();
	}
	CompanyCreationTest.main.close();
    }
}
