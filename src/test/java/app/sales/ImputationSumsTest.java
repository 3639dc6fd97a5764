/*
 * Builds a company year with three imputations, a reduced chart of accounts and five journal
 * lines. It then runs the INF_IMPUTACIONES report through its runner and flattens each result row
 * to text. Imputation rows carry a code and name only; account rows add debit and credit.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.SQLQuery;
import bd4.jdbc.XDriver;

/** The sums of the imputations (INF_IMPUTACIONES) as the report's runner asks for them. */
class ImputationSumsTest {

    @Test
    void linesAreSummedByImputationAndAccountLevel() throws Exception {
	// Registers the procedure name so the report's query reaches ImputationSumsQuery.
	XDriver.addProcedure("INF_IMPUTACIONES", ImputationSumsQuery.class);
	CompanyCreationTest.mainDatabase("GESTIMPUT");
	CompanyCreationTest.create(1);
	try (Connection year = new EngineConnection("jdbc:bd4://GESTIMPUT_2026_1", "DBA", "SQL"); Statement st = year.createStatement()) {
	    st.executeUpdate("INSERT INTO IMPUTACIONES (CODIGO,NOMBRE) VALUES ('A1','Tienda')");
	    st.executeUpdate("INSERT INTO IMPUTACIONES (CODIGO,NOMBRE) VALUES ('B2','Taller')");
	    st.executeUpdate("INSERT INTO IMPUTACIONES (CODIGO,NOMBRE) VALUES ('C3','Sin apuntes')");
	    // The chart goes but for its movement accounts, which the year's rows name.
	    for (int level = 1; level < 8; level++) st.executeUpdate("DELETE FROM CUENTAS WHERE NIVEL=" + level);
	    st.executeUpdate("INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL) VALUES ('6000','Compras',4)");
	    // Movement accounts at level 8. The report sums them into 6000 at level 4.
	    for (String account : new String[] { "60000001", "60000002", "60000003", "70000001" })
		st.executeUpdate("INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL) VALUES ('" + account + "','" + account + "',8)");
	    st.executeUpdate("INSERT INTO ASIENTOS (CODIGO,FECHA) VALUES (1,'2026-03-01')");
	    st.executeUpdate("INSERT INTO ASIENTOS (CODIGO,FECHA) VALUES (2,'2026-05-01')");
	    // ESDEBE TRUE is summed as debit and FALSE as credit, so 10 goes to DEBE and 4 to HABER.
	    st.executeUpdate("INSERT INTO APUNTES (ASIENTO,LINEA,CUENTA,ESDEBE,VALOR,IMPUTACION) VALUES (1,1,'60000001',TRUE,10,'A1')");
	    st.executeUpdate("INSERT INTO APUNTES (ASIENTO,LINEA,CUENTA,ESDEBE,VALOR,IMPUTACION) VALUES (1,2,'60000002',FALSE,4,'A1')");
	    st.executeUpdate("INSERT INTO APUNTES (ASIENTO,LINEA,CUENTA,ESDEBE,VALOR,IMPUTACION) VALUES (1,3,'70000001',FALSE,6,'A1')");
	    // Entry 2 is dated May, after FECHAFIN, so B2's 7 is left out. 70000001 lies above
	    // CUENTAFIN, so A1's 6 is left out too.
	    st.executeUpdate("INSERT INTO APUNTES (ASIENTO,LINEA,CUENTA,ESDEBE,VALOR,IMPUTACION) VALUES (2,1,'60000001',TRUE,7,'B2')");
	    st.executeUpdate("INSERT INTO APUNTES (ASIENTO,LINEA,CUENTA,ESDEBE,VALOR,IMPUTACION) VALUES (1,4,'60000003',TRUE,5,'B2')");
	    year.commit();
	    ImputationSumsReport report = new ImputationSumsReport(TreasuryJobsTest.context(year), new AccountingParams(year));
	    DataRow params = report.getFrame().getParams();
	    params.set("IMPUTACION", null);
	    params.set("CUENTAINI", null);
	    params.set("CUENTAFIN", "69999999");
	    params.set("NIVEL", 4);
	    params.set("FECHAINI", null);
	    params.set("FECHAFIN", new lib.util.XDate(20260430));
	    // Up to April and up to account 69999999, grouped at level 4: 6000 is 10 - 4 for A1 and 5 for B2.
	    assertEquals(List.of("A1 Tienda", "6000 Compras 10 4", "B2 Taller", "6000 Compras 5 0"), rows(report, year, params));
	}
	CompanyCreationTest.main.close();
    }

    /**
     * The runner built for the parameters creates the query on the year connection, and rows are
     * read until hasNext turns false. A row with a null DEBE is an imputation heading. Other rows
     * add DEBE and HABER without trailing zeros, and CHAR columns are trimmed of padding.
     */
    private static List<String> rows(ImputationSumsReport report, Connection year, DataRow params) throws Exception {
	SQLQuery query = report.createRunner(params).createQuery(year, params);
	query.run();
	List<String> rows = new ArrayList<>();
	for (; query.hasNext(); query.next()) {
	    String row = query.getString("CODIGO").trim() + " " + query.getString("NOMBRE").trim();
	    if (query.getBigDecimal("DEBE") != null)
		row += " " + query.getBigDecimal("DEBE").stripTrailingZeros().toPlainString() + " "
			+ query.getBigDecimal("HABER").stripTrailingZeros().toPlainString();
	    rows.add(row);
	}
	return rows;
    }
}
