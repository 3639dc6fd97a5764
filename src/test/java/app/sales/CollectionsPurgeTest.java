/*
 * Registers CollectionsPurge as the DEPURAR_COBROS procedure, builds a bare COBROS, REMESAS and
 * COBROSREM schema with two remittances holding five collections between them, and calls the
 * procedure twice on one connection. The rows each call returns are read as messages. After the
 * second call the three tables are read back to check which collections, remittances and links are
 * gone.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;

/** The collection clean-up (DEPURAR_COBROS) as CollectionsPurgeTask calls it. */
class CollectionsPurgeTest {

    /**
     * Binds the values to the parameters in order from 1 and returns the first column of each row,
     * trimmed, so the padding of CHAR columns does not reach the comparisons.
     */
    private static List<String> rows(Connection c, String sql, Object... values) throws SQLException {
	List<String> out = new ArrayList<>();
	try (PreparedStatement ps = c.prepareStatement(sql)) {
	    for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
	    ResultSet rs = ps.executeQuery();
	    while (rs.next()) out.add(rs.getString(1).trim());
	}
	return out;
    }

    @Test
    void deletesThePaidCollectionsOfThoseYearsAndTheirEmptiedRemittances() throws Exception {
	XDriver.addProcedure("DEPURAR_COBROS", CollectionsPurge.class);
	try (Connection c = new EngineConnection(TestServer.url("DEPCOBROS"), "DBA", "SQL"); Statement st = c.createStatement()) {
	    st.executeUpdate("CREATE TABLE COBROS (CODIGO INTEGER NOT NULL, SITUACION CHAR(1), FECHAVEN DATE, PRIMARY KEY (CODIGO))");
	    st.executeUpdate("CREATE TABLE REMESAS (CODIGO INTEGER NOT NULL, FECHA DATE, PRIMARY KEY (CODIGO))");
	    st.executeUpdate("CREATE TABLE COBROSREM (REMESA INTEGER NOT NULL, COBRO INTEGER NOT NULL, IMPORTE DECIMAL(2), PRIMARY KEY (REMESA, COBRO),"
		    + " FOREIGN KEY (REMESA) REFERENCES REMESAS, FOREIGN KEY (COBRO) REFERENCES COBROS)");
	    st.executeUpdate("INSERT INTO COBROS (CODIGO,SITUACION,FECHAVEN) VALUES (1,'2','2024-12-31')");
	    st.executeUpdate("INSERT INTO COBROS (CODIGO,SITUACION,FECHAVEN) VALUES (2,'2','2024-06-30')");
	    st.executeUpdate("INSERT INTO COBROS (CODIGO,SITUACION,FECHAVEN) VALUES (3,'3','2024-06-30')");
	    st.executeUpdate("INSERT INTO COBROS (CODIGO,SITUACION,FECHAVEN) VALUES (4,'2','2025-01-01')");
	    st.executeUpdate("INSERT INTO REMESAS (CODIGO,FECHA) VALUES (1,'2024-06-01')");
	    st.executeUpdate("INSERT INTO REMESAS (CODIGO,FECHA) VALUES (2,'2024-06-01')");
	    st.executeUpdate("INSERT INTO COBROSREM (REMESA,COBRO) VALUES (1,1)");
	    st.executeUpdate("INSERT INTO COBROSREM (REMESA,COBRO) VALUES (1,2)");
	    st.executeUpdate("INSERT INTO COBROSREM (REMESA,COBRO) VALUES (2,3)");
	    st.executeUpdate("INSERT INTO COBROSREM (REMESA,COBRO) VALUES (2,4)");
	    // The foreign keys make each COBROSREM row need its collection and its remittance first,
	    // which is why collection 5 is inserted before its link to remittance 2.
	    st.executeUpdate("INSERT INTO COBROS (CODIGO,SITUACION,FECHAVEN) VALUES (5,'2','2023-01-01')");
	    st.executeUpdate("INSERT INTO COBROSREM (REMESA,COBRO) VALUES (2,5)");
	    // Without remittances, a collection in one stays.
	    assertEquals(List.of("Cobros depurados: 0"), rows(c, "CALL DEPURAR_COBROS (?,?)", 2023, false));
	    // With 2024 and true, three collections go: 1 and 2 (situation '2', dated 2024) and 5,
	    // dated 2023, so earlier years count too; 3 (situation '3') and 4 (2025) stay. Remittance
	    // 1 loses both its links and is deleted, while remittance 2 keeps 3 and 4.
	    assertEquals(List.of("Cobros depurados: 3", "Remesas depuradas: 1"), rows(c, "CALL DEPURAR_COBROS (?,?)", 2024, true));
	    assertEquals(List.of("3", "4"), rows(c, "SELECT CODIGO FROM COBROS ORDER BY CODIGO"));
	    assertEquals(List.of("2"), rows(c, "SELECT CODIGO FROM REMESAS"));
	    assertEquals(List.of("3", "4"), rows(c, "SELECT COBRO FROM COBROSREM ORDER BY COBRO"));
	}
    }
}
