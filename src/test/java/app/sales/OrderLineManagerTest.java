/*
 * Registers OrderLineManager under FRM_PEDIDOS and calls it over an EngineConnection with an
 * action name, the table and the order key, on tables each test creates in its own database. The
 * first case annuls the rest of an order, then deletes its served lines twice, checking the lines,
 * the customer's pending amount and the order totals after each step. The second case adds
 * ARTICULOS and ARTICALM so that only the units stock cannot cover are annulled.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;

/**
 * FRM_PEDIDOS over loopback: annulling what is still pending on an order's lines, then deleting its
 * served lines, which writes the order's totals from the lines left and deletes the order once it has none left.
 */
class OrderLineManagerTest {

    /** The order and customer tables that both cases write. */
    private static final String[] ORDERS = {
            "CREATE TABLE VENPEDIDOS (ANYO INTEGER NOT NULL,SERIE CHAR(2) NOT NULL,NUMERO INTEGER NOT NULL,CLIENTE INTEGER NOT NULL,"
                    + "SERVIDO BIT NOT NULL,CAMBIO DECIMAL(6),TOTPEDIDO DECIMAL(2),TOTPENDIENTE DECIMAL(2),TOTSERVIDO DECIMAL(2),TOTANULADO DECIMAL(2),PRIMARY KEY (ANYO,SERIE,NUMERO))",
            "CREATE TABLE CLIENTES (CODIGO INTEGER NOT NULL,CFACTURAR INTEGER,PDTSERV DECIMAL(2),PDTFACT DECIMAL(2) DEFAULT 0,PAGOSPDT DECIMAL(2) DEFAULT 0,RLIMITE DECIMAL(2),RSEGURO DECIMAL(2),PRIMARY KEY (CODIGO))" };

    @Test
    void theRestOfAnOrderIsAnnulledAndItsServedLinesDeleted() throws Exception {
        // As ProcedureRegistry2 registers it.
        ProcedureRegistry.registerProcedure("FRM_PEDIDOS", OrderLineManager.class);
        try (Connection c = new EngineConnection(TestServer.url("PEDIDOS"), "DBA", "SQL"); Statement st = c.createStatement()) {
            for (String sql : ORDERS)
                st.executeUpdate(sql);
            for (String sql : new String[] {
                    // The 5 units left of line 1 at 2, at rate 2, are the customer's pending to serve.
                    "INSERT INTO CLIENTES (CODIGO,PDTSERV) VALUES (7,20)",
                    "CREATE TABLE VENPEDLIN (ANYO INTEGER NOT NULL,SERIE CHAR(2) NOT NULL,NUMERO INTEGER NOT NULL,LINEA INTEGER NOT NULL,"
                            + "UNIDADES DECIMAL(2),PRECIO DECIMAL(4),DESCUENTO DECIMAL(2),CANON CHAR(20),SERVIDO BIT NOT NULL,UNISERVIDO DECIMAL(2),UNIANULADO DECIMAL(2),"
                            + "PRIMARY KEY (ANYO,SERIE,NUMERO,LINEA))",
                    "INSERT INTO VENPEDIDOS (ANYO,SERIE,NUMERO,CLIENTE,SERVIDO,CAMBIO,TOTPENDIENTE) VALUES (2026,'A',1,7,FALSE,2,10)",
                    "INSERT INTO VENPEDLIN (ANYO,SERIE,NUMERO,LINEA,UNIDADES,PRECIO,SERVIDO,UNISERVIDO,UNIANULADO) VALUES (2026,'A',1,1,10,2,FALSE,3,2)",
                    "INSERT INTO VENPEDLIN (ANYO,SERIE,NUMERO,LINEA,UNIDADES,PRECIO,SERVIDO,UNISERVIDO,UNIANULADO) VALUES (2026,'A',1,2,4,3,FALSE,4,0)" })
                st.executeUpdate(sql);

            call(c, "ANULAR_RESTO", "VENPEDIDOS", 2026, "A", 1);
            try (ResultSet rs = st.executeQuery("SELECT UNIANULADO,SERVIDO FROM VENPEDLIN ORDER BY LINEA")) {
                assertTrue(rs.next());
                assertEquals(0, new BigDecimal("7").compareTo(rs.getBigDecimal(1)), "2 annulled before and the 5 pending");
                assertTrue(rs.getBoolean(2));
                assertTrue(rs.next());
                assertEquals(0, BigDecimal.ZERO.compareTo(rs.getBigDecimal(1)), "nothing pending, the line is left as it was");
                assertFalse(rs.getBoolean(2));
            }
            // The 5 units annulled at price 2 and rate 2 take off the whole 20 of PDTSERV, leaving
            // 0.00.
            assertEquals(List.of("0.00"), CompanyCreationTest.rows(c, "SELECT PDTSERV FROM CLIENTES"), "nothing left to serve");

            call(c, "BORRAR_SERVIDO", "VENPEDIDOS", 2026, "A", 1);
            try (ResultSet rs = st.executeQuery("SELECT LINEA FROM VENPEDLIN")) {
                assertTrue(rs.next());
                assertEquals(2, rs.getInt(1), "a line not marked served stays");
                assertFalse(rs.next());
            }
            assertEquals(List.of("12.00,0.00,12.00,0.00,false"), CompanyCreationTest.rows(c,
                    "SELECT TOTPEDIDO,TOTPENDIENTE,TOTSERVIDO,TOTANULADO,SERVIDO FROM VENPEDIDOS"), "the order's totals follow the line left");
            // Setting the flag on the last line lets the next call delete it, and with no lines
            // left the order row goes too.
            st.executeUpdate("UPDATE VENPEDLIN SET SERVIDO=TRUE");
            call(c, "BORRAR_SERVIDO", "VENPEDIDOS", 2026, "A", 1);
            try (ResultSet rs = st.executeQuery("SELECT NUMERO FROM VENPEDIDOS")) {
                assertFalse(rs.next(), "without lines left the order is deleted");
            }
        }
    }

    @Test
    void withoutStockOnlyTheShortfallIsAnnulledAndTheLineStaysPending() throws Exception {
        // The procedure is registered again so that this test does not depend on the other test
        // having run first.
        ProcedureRegistry.registerProcedure("FRM_PEDIDOS", OrderLineManager.class);
        try (Connection c = new EngineConnection(TestServer.url("PEDSTOCK"), "DBA", "SQL"); Statement st = c.createStatement()) {
            for (String sql : ORDERS)
                st.executeUpdate(sql);
            // The shortfall is measured against the 4 units of TOR in warehouse 1. PDTSERV 10
            // matches 10 pending units at price 1 and rate 1.
            for (String sql : new String[] {
                    "INSERT INTO CLIENTES (CODIGO,PDTSERV) VALUES (7,10)",
                    "CREATE TABLE VENPEDLIN (ANYO INTEGER NOT NULL,SERIE CHAR(2) NOT NULL,NUMERO INTEGER NOT NULL,LINEA INTEGER NOT NULL,ARTICULO CHAR(15),"
                            + "UNIDADES DECIMAL(2),PRECIO DECIMAL(4),DESCUENTO DECIMAL(2),CANON CHAR(20),SERVIDO BIT NOT NULL,UNISERVIDO DECIMAL(2),UNIANULADO DECIMAL(2),"
                            + "PRIMARY KEY (ANYO,SERIE,NUMERO,LINEA))",
                    "CREATE TABLE ARTICULOS (CODIGO CHAR(15) NOT NULL,PSTOCKN BIT,PRIMARY KEY (CODIGO))",
                    "CREATE TABLE ARTICALM (ARTICULO CHAR(15) NOT NULL,ALMACEN INTEGER NOT NULL,STOCKUNI DECIMAL(3),STOCKCAJ INTEGER,PRIMARY KEY (ARTICULO,ALMACEN))",
                    "INSERT INTO ARTICULOS (CODIGO,PSTOCKN) VALUES ('TOR',FALSE)",
                    "INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI,STOCKCAJ) VALUES ('TOR',1,4,0)",
                    "INSERT INTO VENPEDIDOS (ANYO,SERIE,NUMERO,CLIENTE,SERVIDO,CAMBIO,TOTPENDIENTE) VALUES (2026,'A',1,7,FALSE,1,10)",
                    "INSERT INTO VENPEDLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,UNIDADES,PRECIO,SERVIDO,UNISERVIDO,UNIANULADO) VALUES (2026,'A',1,1,'TOR',10,1,FALSE,0,0)" })
                st.executeUpdate(sql);

            // As RestosAction calls it: 10 pending with 4 in stock annuls 6, and the 4 that stock covers are still to serve.
            call(c, "ANULAR_SINSTOCK", "VENPEDIDOS", 2026, "A", 1, null);
            // The line stays not served because 0 served plus 6 annulled is still short of the 10
            // ordered.
            assertEquals(List.of("6.00,false"), CompanyCreationTest.rows(c, "SELECT UNIANULADO,SERVIDO FROM VENPEDLIN"));
        }
    }

    /**
     * The placeholders are built from the argument count: five fixed ones plus one per extra
     * argument, so the six-argument stock call gets six. Fewer than five arguments would make
     * String.repeat throw on a negative count.
     */
    private static void call(Connection c, Object... args) throws Exception {
        try (PreparedStatement ps = c.prepareStatement("CALL FRM_PEDIDOS (?,?,?,?,?" + ",?".repeat(args.length - 5) + ")")) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            ps.executeUpdate();
        }
    }
}
