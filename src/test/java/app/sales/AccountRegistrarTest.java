/*
 * Creates a CUENTAS table holding group 43 and its sub-group 430, which points to 43 through
 * CACUM. It then runs CUENTAS_REGISTRAR, registered with the driver as AccountRegistrar, twice. An
 * INSERT adds a new eight-character account, and an ACUMULAR adds prior-year amounts. The test
 * checks the level and upper account given to the new row and where the amounts end up.
 */
package app.sales;

import static app.sales.TestServer.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;
import lib.util.XArray;

/** The chart of accounts' writes (CUENTAS_REGISTRAR) as AccountPanel sends them. */
class AccountRegistrarTest {

    /**
     * Sends the action name and the whole value array as the two parameters of one CALL statement.
     */
    private static void call(Connection c, String action, XArray values) throws SQLException {
	try (PreparedStatement ps = c.prepareStatement("CALL CUENTAS_REGISTRAR (?,?)")) {
	    ps.setObject(1, action);
	    ps.setObject(2, values);
	    ps.executeUpdate();
	}
    }

    @Test
    void anAccountGoesUnderItsNearestUpperAccountAndItsPriorYearsAccumulateUpTheChain() throws Exception {
	// Maps the CALL name to AccountRegistrar so the engine runs that class when the statement
	// executes.
	XDriver.addProcedure("CUENTAS_REGISTRAR", AccountRegistrar.class);
	try (Connection c = new EngineConnection(TestServer.url("CUENTASREG"), "DBA", "SQL"); Statement st = c.createStatement()) {
	    StringBuilder ddl = new StringBuilder("CREATE TABLE CUENTAS (CODIGO CHAR(10) NOT NULL, NOMBRE CHAR(40), IMPUTACION CHAR(4), OBSERV CHAR(40),"
		    + " NIVEL INTEGER, CACUM CHAR(10), DEBEANT DECIMAL(2), HABERANT DECIMAL(2), DEBEANT2 DECIMAL(2), HABERANT2 DECIMAL(2),"
		    + " RDEBE DECIMAL(2), RHABER DECIMAL(2)");
	    for (int i = 0; i < 14; i++) ddl.append(", DEBE").append(i).append(" DECIMAL(2), HABER").append(i).append(" DECIMAL(2)");
	    st.executeUpdate(ddl.append(", PRIMARY KEY (CODIGO))").toString());
	    st.executeUpdate("INSERT INTO CUENTAS (CODIGO,NIVEL,DEBEANT,HABERANT,DEBEANT2,HABERANT2) VALUES ('43',2,0,0,0,0)");
	    st.executeUpdate("INSERT INTO CUENTAS (CODIGO,NIVEL,CACUM,DEBEANT,HABERANT,DEBEANT2,HABERANT2) VALUES ('430',3,'43',0,0,0,0)");
	    XArray account = new XArray();
	    account.add("43000001");
	    account.add("Cliente");
	    // The array holds code and name, then nulls in places 2 to 5 and zeros in places 6 to 39,
	    // 40 values in all.
	    for (int i = 2; i < 40; i++) account.add(i < 6 ? null : BigDecimal.ZERO);
	    call(c, "INSERT", account);
	    // The new account is expected at level 8, its code's length, under 430 rather than 43.
	    assertEquals(List.of("8,430"), rows(c, "SELECT NIVEL,CACUM FROM CUENTAS WHERE CODIGO='43000001'"));
	    // ACUMULAR gets the account code followed by the amounts 10, 0, 0 and 5.
	    call(c, "ACUMULAR", XArray.valueOf("43000001", new BigDecimal("10"), BigDecimal.ZERO, BigDecimal.ZERO, new BigDecimal("5")));
	    // The 10 lands in DEBEANT and the 5 in HABERANT2 of both 43 and 430, while the account's
	    // own columns stay 0.
	    assertEquals(List.of("43,10,5", "430,10,5", "43000001,0,0"), rows(c, "SELECT CODIGO,DEBEANT,HABERANT2 FROM CUENTAS ORDER BY CODIGO"));
	}
    }
}
