/*
 * Registers LineEditor under FRM_PEDIDOS_LIN and calls it with IUPDATE twice on a single order
 * line, each time passing the units a document serves from it. After each call, a join reads back
 * the line's served units, the line's flag and the order's flag. The line starts with 10 units
 * ordered, 3 already served and 2 annulled.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;

/**
 * FRM_PEDIDOS_LIN over loopback, as the delivery note and transfer lines call it: the units a
 * document serves from an order line are added to what the line has served, and the line is
 * marked served once nothing is left pending, and its order once all its lines are.
 */
class OrderLineServedTest {

    @Test
    void servedUnitsAddUpUntilTheLineIsServed() throws Exception {
        // As ProcedureRegistry2 registers it.
        ProcedureRegistry.registerProcedure("FRM_PEDIDOS_LIN", LineEditor.class);
        try (Connection c = new EngineConnection(TestServer.url("PEDLIN"), "DBA", "SQL"); Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE VENPEDLIN (ANYO INTEGER NOT NULL,SERIE CHAR(2) NOT NULL,NUMERO INTEGER NOT NULL,LINEA INTEGER NOT NULL,"
                    + "ARTICULO CHAR(15),UNIDADES DECIMAL(2),SERVIDO BIT NOT NULL,UNISERVIDO DECIMAL(2),UNIANULADO DECIMAL(2),"
                    + "PRECIO DECIMAL(4),DESCUENTO DECIMAL(2),CANON CHAR(20),PRIMARY KEY (ANYO,SERIE,NUMERO,LINEA))");
            st.executeUpdate("CREATE TABLE VENPEDIDOS (ANYO INTEGER NOT NULL,SERIE CHAR(2) NOT NULL,NUMERO INTEGER NOT NULL,CLIENTE INTEGER,CAMBIO DECIMAL(6),"
                    + "TOTPEDIDO DECIMAL(2),TOTPENDIENTE DECIMAL(2) DEFAULT 0,TOTSERVIDO DECIMAL(2),TOTANULADO DECIMAL(2),SERVIDO BIT,PRIMARY KEY (ANYO,SERIE,NUMERO))");
            st.executeUpdate("CREATE TABLE CLIENTES (CODIGO INTEGER NOT NULL,CFACTURAR INTEGER,PDTSERV DECIMAL(2) DEFAULT 0,PDTFACT DECIMAL(2) DEFAULT 0,PAGOSPDT DECIMAL(2) DEFAULT 0,RLIMITE DECIMAL(2),RSEGURO DECIMAL(2),PRIMARY KEY (CODIGO))");
            st.executeUpdate("INSERT INTO CLIENTES (CODIGO) VALUES (7)");
            st.executeUpdate("INSERT INTO VENPEDIDOS (ANYO,SERIE,NUMERO,CLIENTE,CAMBIO,SERVIDO) VALUES (2026,'A',1,7,1,FALSE)");
            st.executeUpdate("INSERT INTO VENPEDLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,UNIDADES,SERVIDO,UNISERVIDO,UNIANULADO)"
                    + " VALUES (2026,'A',1,1,'TORNILLO',10,FALSE,3,2)");

            // 3 + 4 = 7 served, plus 2 annulled, makes 9 of 10, so 1 unit is still pending and
            // neither the line nor the order is served.
            serve(c, new BigDecimal("4"));
            assertServed(st, "7", false);
            // 7 + 1 = 8 served, plus 2 annulled, makes 10, so nothing is pending and both flags
            // turn true.
            serve(c, BigDecimal.ONE);
            assertServed(st, "8", true);
        }
    }

    private static void serve(Connection c, BigDecimal units) throws Exception {
        try (PreparedStatement ps = c.prepareStatement("CALL FRM_PEDIDOS_LIN (?,?,?,?,?,?,?,?)")) {
            Object[] args = { "IUPDATE", "VENPEDLIN", 2026, "A", 1, 1, "TORNILLO", units };
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            ps.executeUpdate();
        }
    }

    /**
     * The order has this one line, so the join returns exactly one row to check.
     */
    private static void assertServed(Statement st, String servedUnits, boolean served) throws Exception {
        try (ResultSet rs = st.executeQuery("SELECT UNISERVIDO,SERVIDO,P.SERVIDO FROM VENPEDLIN,VENPEDIDOS P WHERE ANYO=P.ANYO AND SERIE=P.SERIE AND NUMERO=P.NUMERO")) {
            assertTrue(rs.next());
            assertEquals(0, new BigDecimal(servedUnits).compareTo(rs.getBigDecimal(1)));
            assertEquals(served, rs.getBoolean(2), "served once 10 ordered, 2 annulled and " + servedUnits + " served leave nothing pending");
            // The order of its only line follows it.
            assertEquals(served, rs.getBoolean(3));
        }
    }
}
