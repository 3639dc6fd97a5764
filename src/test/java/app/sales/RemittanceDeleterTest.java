/*
 * Checks REMESAS_DELETE, run through RemittanceDeleter on a throwaway TestServer database. The
 * test seeds a bank with a risk of 150 and two remittances, then deletes the first one. Its
 * effects must go back to pending with their bank management cleared, their links to the
 * remittance must go, and the bank's risk must fall by the remittance total. A second remittance,
 * with an amount paid, must be refused and keep its links.
 */
package app.sales;

import static app.sales.TestServer.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;

/** The deletion of a remittance (REMESAS_DELETE) as RemittanceEditor asks for it. */
class RemittanceDeleterTest {

    /**
     * Runs the procedure with executeUpdate; a refusal reaches the caller as an SQLException.
     */
    private static void delete(Connection c, int remittance) throws SQLException {
	try (PreparedStatement ps = c.prepareStatement("CALL REMESAS_DELETE (?)")) {
	    ps.setObject(1, remittance);
	    ps.executeUpdate();
	}
    }

    @Test
    void theEffectsGoBackToPendingAndTheBankRiskFalls() throws Exception {
	XDriver.addProcedure("REMESAS_DELETE", RemittanceDeleter.class);
	try (Connection c = new EngineConnection(TestServer.url("REMESASDEL"), "DBA", "SQL"); Statement st = c.createStatement()) {
	    st.executeUpdate("CREATE TABLE REMESAS (CODIGO INTEGER NOT NULL, BANCO INTEGER, TOTALC DECIMAL(2), TOTPAG DECIMAL(2),"
		    + " TOTIMP DECIMAL(2), ASIENTO INTEGER, PRIMARY KEY (CODIGO))");
	    st.executeUpdate("CREATE TABLE COBROSREM (REMESA INTEGER NOT NULL, COBRO INTEGER NOT NULL, PRIMARY KEY (REMESA, COBRO))");
	    st.executeUpdate("CREATE TABLE COBROS (CODIGO INTEGER NOT NULL, SITUACION CHAR(1), GESTIPO CHAR(1), GESCODIGO INTEGER, PRIMARY KEY (CODIGO))");
	    st.executeUpdate("CREATE TABLE BANCOS (CODIGO INTEGER NOT NULL, RACTUAL DECIMAL(2), PRIMARY KEY (CODIGO))");
	    st.executeUpdate("INSERT INTO BANCOS (CODIGO,RACTUAL) VALUES (1,150)");
	    // Remittance 1 totals 100 with nothing paid; remittance 2 has 30 in TOTPAG, and the test
	    // expects that to block its deletion.
	    st.executeUpdate("INSERT INTO REMESAS (CODIGO,BANCO,TOTALC,TOTPAG,TOTIMP) VALUES (1,1,100,0,0)");
	    st.executeUpdate("INSERT INTO REMESAS (CODIGO,BANCO,TOTALC,TOTPAG,TOTIMP) VALUES (2,1,20,30,0)");
	    // Effects 1 and 2 go into remittance 1 and effect 3 into remittance 2, all in situation 1
	    // and managed by bank 1.
	    for (int e = 1; e <= 3; e++) {
		st.executeUpdate("INSERT INTO COBROS (CODIGO,SITUACION,GESTIPO,GESCODIGO) VALUES (" + e + ",'1','B',1)");
		st.executeUpdate("INSERT INTO COBROSREM (REMESA,COBRO) VALUES (" + (e < 3 ? 1 : 2) + "," + e + ")");
	    }
	    delete(c, 1);
	    assertEquals(List.of("1,0,null,null", "2,0,null,null", "3,1,B,1"), rows(c, "SELECT CODIGO,SITUACION,GESTIPO,GESCODIGO FROM COBROS ORDER BY CODIGO"));
	    assertEquals(List.of("2,3"), rows(c, "SELECT REMESA,COBRO FROM COBROSREM"));
	    // 150 minus remittance 1's total of 100.
	    assertEquals(List.of("50"), rows(c, "SELECT RACTUAL FROM BANCOS"));
	    assertEquals(List.of("2"), rows(c, "SELECT CODIGO FROM REMESAS"));
	    // One with paid effects stays as it is.
	    SQLException e = assertThrows(SQLException.class, () -> delete(c, 2));
	    // Only the first line of the message is compared.
	    assertEquals("La remesa 2 tiene efectos cobrados o impagados.", e.getMessage().lines().findFirst().orElse(""));
	    assertEquals(List.of("2,3"), rows(c, "SELECT REMESA,COBRO FROM COBROSREM"));
	}
    }
}
