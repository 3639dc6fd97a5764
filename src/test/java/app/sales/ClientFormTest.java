/*
 * Runs the FRM_CLIENTES procedure through SQL CALL on a new database holding only CLIENTES and
 * CONTACTOS. Three helpers build the CALL, the client map and a single read-back value. The test
 * inserts three clients and moves client 1's billing client from 5 to 8, checking that the pending
 * amount and the contact name follow. It then checks that a client that already bills another
 * cannot be given a billing client of its own.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;
import lib.util.XArray;
import lib.util.XMap;

/**
 * FRM_CLIENTES as the client form calls it: the record goes to CLIENTES and CONTACTOS, a new
 * billing client takes over the pending amounts.
 */
class ClientFormTest {

    /**
     * Builds one placeholder per argument (three arguments give "CALL FRM_CLIENTES (?,?,?)") and
     * binds each argument by position, starting from 1.
     */
    private static void call(Connection c, Object... args) throws SQLException {
        StringBuilder sql = new StringBuilder("CALL FRM_CLIENTES (");
        for (int i = 0; i < args.length; i++) sql.append(i > 0 ? ",?" : "?");
        try (PreparedStatement ps = c.prepareStatement(sql.append(')').toString())) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            ps.execute();
        }
    }

    /**
     * PDTSERV is fixed at 20 for every client, so only PDTFACT changes between calls and only
     * PDTFACT is checked.
     */
    private static XMap client(int code, Integer billing, String pdtfact, String name) {
        XMap m = new XMap();
        m.put("CODIGO", code);
        m.put("CFACTURAR", billing);
        m.put("PDTFACT", new BigDecimal(pdtfact));
        m.put("PDTSERV", new BigDecimal("20"));
        m.put("NOMBREF", name);
        return m;
    }

    /**
     * Reads the first column of the first row, so the query must return at least one row.
     */
    private static String value(Connection c, String sql) throws SQLException {
        try (Statement st = c.createStatement()) {
            ResultSet rs = st.executeQuery(sql);
            rs.next();
            Object v = rs.getObject(1);
            // Trailing zeros are stripped so that 100.00 compares as "100"; other values are
            // trimmed of the padding of CHAR columns.
            return v instanceof BigDecimal d ? d.stripTrailingZeros().toPlainString() : String.valueOf(v).trim();
        }
    }

    @Test
    void changingTheBillingClientMovesThePendingAmounts() throws Exception {
        // Registers ClientForm as the Java procedure behind the name, so the CALLs below reach it.
        XDriver.addProcedure("FRM_CLIENTES", ClientForm.class);
        try (Connection c = new EngineConnection(TestServer.url("FRMCLIENTES"), "DBA", "SQL"); Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE CLIENTES (CODIGO INTEGER NOT NULL, CFACTURAR INTEGER, PDTFACT DECIMAL(2), PDTSERV DECIMAL(2),"
                    + " PRIMARY KEY (CODIGO), INDEX (CFACTURAR))");
            st.executeUpdate("CREATE TABLE CONTACTOS (TIPO CHAR(1) NOT NULL, CODIGO INTEGER NOT NULL, NOMBREF CHAR(40), PRIMARY KEY (TIPO,CODIGO))");
            call(c, "INSERT", client(5, null, "0", "Central"), "CLIENTES");
            call(c, "INSERT", client(8, null, "0", "Delegación"), "CLIENTES");
            call(c, "INSERT", client(1, 5, "100", "Tienda"), "CLIENTES");
            assertEquals("Tienda", value(c, "SELECT NOMBREF FROM CONTACTOS WHERE TIPO='C' AND CODIGO=1"));

            // The key of the row to change is passed as an array before the new values. Client 1,
            // with 100 pending, moves from billing client 5 to 8: client 8 goes from 0 to 100 and
            // client 5 from 0 to -100.
            call(c, "UPDATE", XArray.valueOf(1), client(1, 8, "100", "Tienda Sur"), "CLIENTES");
            assertEquals("100", value(c, "SELECT PDTFACT FROM CLIENTES WHERE CODIGO=8"));
            assertEquals("-100", value(c, "SELECT PDTFACT FROM CLIENTES WHERE CODIGO=5"));
            assertEquals("Tienda Sur", value(c, "SELECT NOMBREF FROM CONTACTOS WHERE TIPO='C' AND CODIGO=1"));

            // Client 8 bills client 1, so it cannot be billed to another client itself.
            SQLException e = assertThrows(SQLException.class,
                    () -> call(c, "UPDATE", XArray.valueOf(8), client(8, 5, "0", "Delegación"), "CLIENTES"));
            // Only part of the message is checked.
            assertEquals(true, e.getMessage().contains("cliente a facturar en otros clientes"));
        }
    }
}
