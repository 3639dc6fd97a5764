/*
 * Two tests, each on a database of its own name holding only the tables it creates. The first
 * walks a customer from login through a category, a price and the cart to a finished order, then
 * reads the order back from its tables. The second cancels an order and checks which orders are
 * left. Procedures are reached through CALL statements built by call, which returns the result
 * set, and by update, which only runs them.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import lib.util.PasswordHash;

/**
 * The web shop's part, over loopback: with the procedures that WebTableRegistry registers, a customer
 * logs in, browses a category, asks a price, puts an article in the cart and checks out; the order then
 * stands in VENPEDIDOS and VENPEDLIN.
 */
class WebShopTest {

    @Test
    void aCustomerBuysAnArticleOfACategory() throws Exception {
        WebTableRegistry.registerWebTables();
        try (Connection c = new EngineConnection(TestServer.url("TIENDA"), "DBA", "SQL"); Statement st = c.createStatement()) {
            for (String sql : new String[] {
                    "CREATE TABLE CLIENTES (CODIGO INTEGER NOT NULL,TARIFA INTEGER,DTOCOM DECIMAL(2),DTOESP DECIMAL(2),DTOPPAG DECIMAL(2),MONEDA INTEGER DEFAULT 1,CFACTURAR INTEGER,PDTSERV DECIMAL(2) DEFAULT 0,"
                            + "PDTFACT DECIMAL(2) DEFAULT 0,PAGOSPDT DECIMAL(2) DEFAULT 0,RLIMITE DECIMAL(2),RSEGURO DECIMAL(2),WEBIVAINCL BIT NOT NULL,WEBCOMPRA CHAR(1),WEBPASS LONG BINARY,PRIMARY KEY (CODIGO))",
                    "CREATE TABLE ARTICULOS (CODIGO CHAR(20) NOT NULL,NOMBRE CHAR(40),WDESCRIP LONG CHAR,TIPOIVA INTEGER,REQUIV BIT,"
                            + "PVENTA1 DECIMAL(2),PVENTA2 DECIMAL(2),PVENTA3 DECIMAL(2),PVENTA4 DECIMAL(2),PVENTA5 DECIMAL(2),PRIMARY KEY (CODIGO))",
                    "CREATE TABLE WCATEGORIAS (CODIGO INTEGER NOT NULL,NOMBRE CHAR(40) NOT NULL,PADRE INTEGER,PRIMARY KEY (CODIGO))",
                    "CREATE TABLE WARTICULOS (CATEGORIA INTEGER NOT NULL,ARTICULO CHAR(15) NOT NULL,LINEA INTEGER NOT NULL,"
                            + "PRIMARY KEY (CATEGORIA,ARTICULO))",
                    "CREATE TABLE PARWEB (CODIGO INTEGER NOT NULL,ALMACEN INTEGER,PEDSERIE CHAR(2) NOT NULL,PORTESIMP DECIMAL(2),"
                            + "PORTESMIN DECIMAL(2),IVANOMBRE CHAR(10),TPVURL CHAR(80),TPVFUC CHAR(20),TPVCLAVE LONG BINARY,TPVNUM CHAR(5),"
                            + "PRIMARY KEY (CODIGO))",
                    "CREATE TABLE VENPEDIDOS (ANYO INTEGER NOT NULL,SERIE CHAR(2) NOT NULL,NUMERO INTEGER NOT NULL,CLIENTE INTEGER NOT NULL,"
                            + "FPEDIDO DATE,SERVIDO BIT NOT NULL,PORTES DECIMAL(2),DTOCOM DECIMAL(2),DTOESP DECIMAL(2),DTOPPAG DECIMAL(2),"
                            + "CAMBIO DECIMAL(6),TOTPEDIDO DECIMAL(2),TOTPENDIENTE DECIMAL(2) DEFAULT 0,TOTSERVIDO DECIMAL(2),TOTANULADO DECIMAL(2),"
                            + "PRIMARY KEY (ANYO,SERIE,NUMERO))",
                    "CREATE TABLE VENPEDLIN (ANYO INTEGER NOT NULL,SERIE CHAR(2) NOT NULL,NUMERO INTEGER NOT NULL,LINEA INTEGER NOT NULL,"
                            + "ARTICULO CHAR(20),NOMBRE CHAR(40),UNIDADES DECIMAL(2),PRECIO DECIMAL(2),DESCUENTO DECIMAL(2),TIPOIVA INTEGER,"
                            + "SERVIDO BIT NOT NULL,UNISERVIDO DECIMAL(2),UNIANULADO DECIMAL(2),CANON CHAR(20),PRIMARY KEY (ANYO,SERIE,NUMERO,LINEA))",
                    "INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA,REQUIV,PVENTA1,PVENTA2) VALUES ('TAZA','Taza blanca',1,FALSE,5.00,4.50)",
                    "INSERT INTO WCATEGORIAS (CODIGO,NOMBRE) VALUES (1,'Menaje')",
                    "INSERT INTO WARTICULOS (CATEGORIA,ARTICULO,LINEA) VALUES (1,'TAZA',1)",
                    "INSERT INTO PARWEB (CODIGO,PEDSERIE,PORTESIMP,PORTESMIN) VALUES (1,'W',6.00,50.00)" })
                st.executeUpdate(sql);
            // The password is stored as the hash PasswordHash makes, so WEB_USER is expected to
            // accept the plain text 'secreta' and refuse 'otra'.
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO CLIENTES (CODIGO,TARIFA,DTOCOM,WEBIVAINCL,WEBPASS) VALUES (7,2,3.00,TRUE,?)")) {
                ps.setObject(1, PasswordHash.hash("secreta"));
                ps.executeUpdate();
            }

            // A wrong password must raise SQLException, whether at the CALL or at next().
            assertThrows(SQLException.class, () -> call(c, "WEB_USER", 7, "otra").next());
            ResultSet user = call(c, "WEB_USER", 7, "secreta");
            assertTrue(user.next());
            // TARIFA 2 decides the price checked below.
            assertEquals(2, user.getInt("TARIFA"));

            ResultSet category = call(c, "WEB_CATEGORIA", 1);
            assertTrue(category.next());
            assertEquals("TAZA", category.getString("ARTICULO").trim());
            // WARTICULOS has one row for category 1, so exactly one article comes back.
            assertFalse(category.next());

            ResultSet price = call(c, "WEB_PRECIO", "TAZA", 7);
            assertTrue(price.next());
            // Customer 7 has tariff 2, so the price is PVENTA2, 4.50, rather than PVENTA1, 5.00.
            // compareTo ignores scale, where equals would not.
            assertEquals(0, new BigDecimal("4.50").compareTo(price.getBigDecimal("PRECIO")));

            // The first cart call is stepped with next() only to run it; the units are read from
            // the second call.
            call(c, "WEB_CARRITO", "TAZA", 2).next();
            ResultSet cart = call(c, "WEB_CARRITO", "TAZA", 1);
            assertTrue(cart.next());
            // Units add up per article in the cart: 2 then 1 give 3.
            assertEquals(3, cart.getInt("UNIDADES"));

            ResultSet order = call(c, "WEB_FINALIZAR_COMPRA", 7);
            assertTrue(order.next());
            // The order number is taken from the result to find the order in the tables below.
            int numero = order.getInt("NUMERO");

            try (ResultSet rs = st.executeQuery("SELECT P.CLIENTE,P.PORTES,P.DTOCOM,L.ARTICULO,L.UNIDADES,L.PRECIO FROM VENPEDIDOS P,VENPEDLIN L"
                    + " WHERE P.ANYO=L.ANYO AND P.SERIE=L.SERIE AND P.NUMERO=L.NUMERO AND P.SERIE='W' AND P.NUMERO=" + numero)) {
                assertTrue(rs.next());
                assertEquals(7, rs.getInt(1));
                // 3 × 4.50 = 13.50 is below PORTESMIN 50.00, so the PORTESIMP of 6.00 is charged.
                assertEquals(0, new BigDecimal("6.00").compareTo(rs.getBigDecimal(2)), "the order is under PORTESMIN");
                // The customer's DTOCOM of 3.00 goes to the header, while the line keeps the price
                // of 4.50.
                assertEquals(0, new BigDecimal("3.00").compareTo(rs.getBigDecimal(3)));
                assertEquals("TAZA", rs.getString(4).trim());
                assertEquals(0, new BigDecimal("3").compareTo(rs.getBigDecimal(5)));
                assertEquals(0, new BigDecimal("4.50").compareTo(rs.getBigDecimal(6)));
                // There is one line only: the two cart calls for TAZA are merged into it.
                assertFalse(rs.next());
            }
            assertThrows(SQLException.class, () -> call(c, "WEB_FINALIZAR_COMPRA", 7).next(), "the cart is empty once bought");
        }
    }

    @Test
    void aCustomerCancelsAnOrderNotServedYet() throws Exception {
        WebTableRegistry.registerWebTables();
        try (Connection c = new EngineConnection(TestServer.url("TIENDACAN"), "DBA", "SQL"); Statement st = c.createStatement()) {
            // Order 1 has two lines with nothing served; order 2 has one line with 1 of its 3
            // units served.
            for (String sql : new String[] {
                    "CREATE TABLE VENPEDIDOS (ANYO INTEGER NOT NULL,SERIE CHAR(2) NOT NULL,NUMERO INTEGER NOT NULL,CLIENTE INTEGER NOT NULL,"
                            + "SERVIDO BIT NOT NULL,CAMBIO DECIMAL(6),TOTPENDIENTE DECIMAL(2) DEFAULT 0,PRIMARY KEY (ANYO,SERIE,NUMERO))",
                    "CREATE TABLE VENPEDLIN (ANYO INTEGER NOT NULL,SERIE CHAR(2) NOT NULL,NUMERO INTEGER NOT NULL,LINEA INTEGER NOT NULL,"
                            + "UNIDADES DECIMAL(2),SERVIDO BIT NOT NULL,UNISERVIDO DECIMAL(2),PRIMARY KEY (ANYO,SERIE,NUMERO,LINEA))",
                    "CREATE TABLE CLIENTES (CODIGO INTEGER NOT NULL,CFACTURAR INTEGER,PDTSERV DECIMAL(2),PRIMARY KEY (CODIGO))",
                    "INSERT INTO CLIENTES (CODIGO,PDTSERV) VALUES (7,0)",
                    "INSERT INTO VENPEDIDOS (ANYO,SERIE,NUMERO,CLIENTE,SERVIDO,CAMBIO) VALUES (2026,'W',1,7,FALSE,1)",
                    "INSERT INTO VENPEDLIN (ANYO,SERIE,NUMERO,LINEA,UNIDADES,SERVIDO,UNISERVIDO) VALUES (2026,'W',1,1,3,FALSE,0)",
                    "INSERT INTO VENPEDLIN (ANYO,SERIE,NUMERO,LINEA,UNIDADES,SERVIDO,UNISERVIDO) VALUES (2026,'W',1,2,2,FALSE,0)",
                    "INSERT INTO VENPEDIDOS (ANYO,SERIE,NUMERO,CLIENTE,SERVIDO) VALUES (2026,'W',2,7,FALSE)",
                    "INSERT INTO VENPEDLIN (ANYO,SERIE,NUMERO,LINEA,UNIDADES,SERVIDO,UNISERVIDO) VALUES (2026,'W',2,1,3,FALSE,1)" })
                st.executeUpdate(sql);

            assertThrows(SQLException.class, () -> update(c, "WEB_PEDIDO_CANCELAR", 8, 2026, "W", 1), "another customer's order");
            // Order 2's line has UNISERVIDO 1, which makes it partly served.
            assertThrows(SQLException.class, () -> update(c, "WEB_PEDIDO_CANCELAR", 7, 2026, "W", 2), "partly served");
            // Cancelling deletes the order: its header and both its lines go, leaving only order 2
            // in each table.
            update(c, "WEB_PEDIDO_CANCELAR", 7, 2026, "W", 1);
            try (ResultSet rs = st.executeQuery("SELECT NUMERO FROM VENPEDIDOS")) {
                assertTrue(rs.next());
                assertEquals(2, rs.getInt(1));
                assertFalse(rs.next());
            }
            try (ResultSet rs = st.executeQuery("SELECT NUMERO FROM VENPEDLIN")) {
                assertTrue(rs.next());
                assertEquals(2, rs.getInt(1));
                assertFalse(rs.next());
            }
        }
    }

    /**
     * Builds 'CALL name (?,?,...)' with one placeholder per argument, or '()' with none. It binds
     * the arguments in order, runs the statement for its update count and closes it on return.
     */
    private static void update(Connection c, String name, Object... args) throws SQLException {
        StringBuilder sql = new StringBuilder("CALL ").append(name).append(" (");
        for (int i = 0; i < args.length; i++) sql.append(i == 0 ? "?" : ",?");
        try (PreparedStatement ps = c.prepareStatement(sql.append(')').toString())) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            ps.executeUpdate();
        }
    }

    /**
     * Builds the same CALL text as update but returns the open result set. The statement is not
     * closed here, since closing it would close the result set the caller still reads.
     */
    private static ResultSet call(Connection c, String name, Object... args) throws SQLException {
        StringBuilder sql = new StringBuilder("CALL ").append(name).append(" (");
        for (int i = 0; i < args.length; i++) sql.append(i == 0 ? "?" : ",?");
        PreparedStatement ps = c.prepareStatement(sql.append(')').toString());
        for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
        return ps.executeQuery();
    }
}
