/*
 * Checks the monthly VAT sums of the year chart. IvaEvolutionReport.fillRows is run against two
 * March 2026 records and one March 2025 record.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;

/** The year chart of the VAT bases (INF_EVOLUCION_IVA) as the report fills it. */
class VatEvolutionTest {

    @Test
    void monthsSumBasesWithVatBesideThePreviousYear() throws Exception {
	// The report's query procedure is registered before the report runs.
	XDriver.addProcedure("INF_EVOLUCION_IVA", VatEvolutionQuery.class);
	CompanyCreationTest.mainDatabase("GESTEVOLIVA");
	CompanyCreationTest.create(1);
	try (Connection year = new EngineConnection("jdbc:bd4://GESTEVOLIVA_2026_1", "DBA", "SQL"); Statement st = year.createStatement()) {
	    // The first record has two rate lines, 100 + 21 and 50 + 5. With VAT included its two
	    // lines add up to 176.
	    st.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,FECHAREG,IVABIM1,IVAIMP1,IVABIM2,IVAIMP2) VALUES (2026,'A',1,'2026-03-10',100,21,50,5)");
	    st.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,FECHAREG,IVABIM1,IVAIMP1) VALUES (2026,'A',2,'2026-03-20',10,2.1)");
	    st.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,FECHAREG,IVABIM1,IVAIMP1) VALUES (2025,'A',1,'2025-03-05',40,8.4)");
	    year.commit();
	    IvaEvolutionReport report = new IvaEvolutionReport(TreasuryJobsTest.context(year), new AccountingParams(year));
	    DataRow params = report.getFrame().getParams();
	    params.set("ANYO", 2026);
	    params.set("TIPOIVA", "R");
	    params.set("IVAINCL", Boolean.TRUE);
	    params.set("ANTERIOR", Boolean.TRUE);
	    // fillRows fills the arrays by month index; March is at index 3.
	    int[] months = new int[14];
	    BigDecimal[] balances = new BigDecimal[14], previous = new BigDecimal[14];
	    report.fillRows(year, params, months, balances, previous);
	    // March: 150 + 26 + 10 + 2.1 this year, 48.4 the year before; no other month.
	    assertEquals("188.1 48.4 2", balances[3].stripTrailingZeros().toPlainString() + " "
		    + previous[3].stripTrailingZeros().toPlainString() + " " + months[3]);
	    // January has no records, so its slot stays null instead of zero.
	    assertEquals(null, balances[1]);
	}
	CompanyCreationTest.main.close();
    }
}
