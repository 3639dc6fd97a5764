/*
 * Builds on a fresh test-server database only the tables each procedure reads, runs the procedure
 * through a JDBC CALL and compares the rows it leaves. The first test pays a remittance's
 * collections due by the date less the bank's risk days, then checks the amounts taken off the
 * remittance, the bank and the customer. The second moves a customer's pending amount and reads
 * the credit it has left.
 */
package app.sales;

import static app.sales.TestServer.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;
import lib.util.XDate;

/** The banks' risk update (REMESAS_ACT_RIESGOS) as RiskRefreshTask calls it. */
class RiskUpdaterTest {

    @Test
    void theEffectsDueTheRiskDaysBeforeTheDateArePaid() throws Exception {
	// The procedure is registered under the name the CALL uses before the connection is opened.
	XDriver.addProcedure("REMESAS_ACT_RIESGOS", RiskUpdater.class);
	try (Connection c = new EngineConnection(TestServer.url("RIESGOS"), "DBA", "SQL"); Statement st = c.createStatement()) {
	    st.executeUpdate("CREATE TABLE CONTACTOS (TIPO CHAR(1) NOT NULL, CODIGO INTEGER NOT NULL, CUENTA CHAR(10), PRIMARY KEY (TIPO, CODIGO))");
	    st.executeUpdate("CREATE TABLE CLIENTES (CODIGO INTEGER NOT NULL, TIPO CHAR(1), PAGOSPDT DECIMAL(2), PRIMARY KEY (CODIGO))");
	    st.executeUpdate("CREATE TABLE BANCOS (CODIGO INTEGER NOT NULL, TIPO CHAR(1), RACTUAL DECIMAL(2), RDIAS INTEGER, PRIMARY KEY (CODIGO))");
	    st.executeUpdate("CREATE TABLE REMESAS (CODIGO INTEGER NOT NULL, BANCO INTEGER, TIPO CHAR(1), CONTABLE BIT, RCUEFDES CHAR(10),"
		    + " RCUDEFDES CHAR(10), TOTALC DECIMAL(2), TOTPAG DECIMAL(2), PRIMARY KEY (CODIGO))");
	    st.executeUpdate("CREATE TABLE COBROS (CODIGO INTEGER NOT NULL, CLIENTE INTEGER, CAMBIO DECIMAL(6), IMPORTE DECIMAL(2),"
		    + " SITUACION CHAR(1), FECHAPAG DATE, PRIMARY KEY (CODIGO))");
	    st.executeUpdate("CREATE TABLE COBROSREM (REMESA INTEGER NOT NULL, COBRO INTEGER NOT NULL, FECHAVEN DATE, ASIENTO INTEGER,"
		    + " PRIMARY KEY (REMESA, COBRO), FOREIGN KEY (COBRO) REFERENCES COBROS)");
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,CUENTA) VALUES ('B',1,'572000001')");
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,CUENTA) VALUES ('C',7,'430000007')");
	    st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,PAGOSPDT) VALUES (7,'C',300)");
	    // Bank 1 has 2 risk days; its risk, the remittance's TOTALC and customer 7's PAGOSPDT all
	    // start at 300, the sum of the three collections below.
	    st.executeUpdate("INSERT INTO BANCOS (CODIGO,TIPO,RACTUAL,RDIAS) VALUES (1,'B',300,2)");
	    st.executeUpdate("INSERT INTO REMESAS (CODIGO,BANCO,TIPO,CONTABLE,TOTALC,TOTPAG) VALUES (1,1,'D',FALSE,300,0)");
	    String[] due = {"2026-03-01", "2026-03-08", "2026-03-09"};
	    for (int e = 1; e <= 3; e++) {
		// Each collection is 100 at rate 1, in situation '1' and with no payment date yet.
		st.executeUpdate("INSERT INTO COBROS (CODIGO,CLIENTE,CAMBIO,IMPORTE,SITUACION) VALUES (" + e + ",7,1,100,'1')");
		st.executeUpdate("INSERT INTO COBROSREM (REMESA,COBRO,FECHAVEN) VALUES (1," + e + ",'" + due[e - 1] + "')");
	    }
	    // With the date 10-03-2026 and 2 risk days the cut falls on 08-03, so the effects due on
	    // 01-03 and 08-03 are paid and their due dates returned, while the one due on 09-03 stays
	    // pending.
	    assertEquals(List.of("01-03-2026", "08-03-2026"), rows(c, "CALL REMESAS_ACT_RIESGOS (?,?)", new XDate(20260310), 1));
	    // A paid collection goes to situation 2 and takes its due date as its payment date.
	    assertEquals(List.of("1,2,01-03-2026", "2,2,08-03-2026", "3,1,null"), rows(c, "SELECT CODIGO,SITUACION,FECHAPAG FROM COBROS ORDER BY CODIGO"));
	    // The 200 paid moves from TOTALC to TOTPAG, leaving 300 − 200 = 100, and the bank's risk
	    // and the customer's payments pending drop by the same 200.
	    assertEquals(List.of("100,200"), rows(c, "SELECT TOTALC,TOTPAG FROM REMESAS"));
	    assertEquals(List.of("100"), rows(c, "SELECT RACTUAL FROM BANCOS"));
	    assertEquals(List.of("100"), rows(c, "SELECT PAGOSPDT FROM CLIENTES"));
	}
    }

    /** A customer's pending amounts (RIESGO_UPDATE) move, its billing customer's too, and the credit left (RIESGODISP_GET) follows. */
    @Test
    void theRiskOfACustomerMovesWithItsPendingAmounts() throws Exception {
	XDriver.addProcedure("RIESGO_UPDATE", AccountBalanceUpdater.class);
	XDriver.addProcedure("RIESGODISP_GET", CreditLimitChecker.class);
	try (Connection c = new EngineConnection(TestServer.url("RIESGOCLI"), "DBA", "SQL"); Statement st = c.createStatement()) {
	    st.executeUpdate("CREATE TABLE CLIENTES (CODIGO INTEGER NOT NULL, CFACTURAR INTEGER, RLIMITE DECIMAL(2), RSEGURO DECIMAL(2),"
		    + " PDTSERV DECIMAL(2), PDTFACT DECIMAL(2), PAGOSPDT DECIMAL(2), PRIMARY KEY (CODIGO))");
	    st.executeUpdate("INSERT INTO CLIENTES (CODIGO,RLIMITE,RSEGURO,PDTSERV,PDTFACT,PAGOSPDT) VALUES (1,500,0,0,0,100)");
	    st.executeUpdate("INSERT INTO CLIENTES (CODIGO,CFACTURAR,RSEGURO,PDTSERV,PDTFACT,PAGOSPDT) VALUES (7,1,0,0,0,20)");
	    CompanyCreationTest.execute(c, "CALL RIESGO_UPDATE (?,?,?,?,?)", "C", 7, "PDTSERV", new java.math.BigDecimal("2"), new java.math.BigDecimal("10.50"));
	    // Customer 7 bills through customer 1 (CFACTURAR), so the 2 × 10.50 = 21 added to PDTSERV
	    // lands on both rows; the credit left is then 500 − (21 + 0 + 100) − 20 = 359.
	    assertEquals(List.of("1,21", "7,21"), rows(c, "SELECT CODIGO,PDTSERV FROM CLIENTES ORDER BY CODIGO"));
	    // The limit of the billing customer, less its pending amounts and what customer 7 has to pay.
	    assertEquals(List.of("359"), rows(c, "CALL RIESGODISP_GET (?,?)", "C", 7));
	}
    }
}
