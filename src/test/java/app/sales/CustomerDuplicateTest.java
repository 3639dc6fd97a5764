/*
 * Runs CLIENTE_DUPLICAR through JDBC and checks that the customer under code 7 is copied to code 8
 * in both tables. The procedure is registered first. CONTACTOS and CLIENTES are then built holding
 * customer 7 only. The CALL passes old code 7 and new code 8, and each table is read back in key
 * order.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;

/** CLIENTE_DUPLICAR as DuplicateClientDialog runs it: the customer's contact and CLIENTES row under a new code. */
class CustomerDuplicateTest {

    @Test
    void duplicatesContactAndCustomerUnderTheNewCode() throws Exception {
        // The name must be registered before the CALL is prepared, so the engine can resolve
        // CLIENTE_DUPLICAR to CustomerDuplicate.
        XDriver.addProcedure("CLIENTE_DUPLICAR", CustomerDuplicate.class);
        try (Connection c = new EngineConnection(TestServer.url("CLIDUP"), "DBA", "SQL"); Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE CONTACTOS (TIPO CHAR(1) NOT NULL, CODIGO INTEGER NOT NULL, NOMBREF CHAR(40),"
                    + " PRIMARY KEY (TIPO,CODIGO))");
            st.executeUpdate("CREATE TABLE CLIENTES (TIPO CHAR(1) NOT NULL, CODIGO INTEGER NOT NULL, CFACTURAR INTEGER,"
                    + " PRIMARY KEY (TIPO,CODIGO))");
            st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',7,'Ferreteria Sol')");
            st.executeUpdate("INSERT INTO CLIENTES (TIPO,CODIGO,CFACTURAR) VALUES ('C',7,3)");
            // Parameter 1 is the existing code and parameter 2 the new one, so the rows asserted
            // below are 7 and then 8.
            try (PreparedStatement ps = c.prepareStatement("CALL CLIENTE_DUPLICAR (?,?)")) {
                ps.setObject(1, 7);
                ps.setObject(2, 8);
                ps.executeUpdate();
            }
            // Each entry gives a table, a column and its expected value, so one loop checks both
            // tables the same way.
            for (String[] check : new String[][] { { "CONTACTOS", "NOMBREF", "Ferreteria Sol" }, { "CLIENTES", "CFACTURAR", "3" } })
                try (ResultSet rs = st.executeQuery("SELECT CODIGO," + check[1] + " FROM " + check[0] + " ORDER BY TIPO,CODIGO")) {
                    // Both rows have TIPO 'C', so ordering by TIPO,CODIGO yields 7 then 8. The
                    // final assertFalse proves exactly one row was added to each table.
                    for (int code : new int[] { 7, 8 }) {
                        assertTrue(rs.next());
                        assertEquals(code, rs.getInt(1));
                        // CHAR values come back padded and need the trim. The integer CFACTURAR 3
                        // reads as the string "3".
                        assertEquals(check[2], rs.getString(2).trim());
                    }
                    assertFalse(rs.next());
                }
        }
    }
}
