/*
 * Each test opens a database of its own name through open, which registers both procedures with
 * the driver and then creates the tables with MESA made of four PATA and one TABLERO. Results are
 * read either from the procedure's result set, through cost, or with plain SELECTs on ARTICULOS
 * and ARTICDESGL. Amounts are compared with exact BigDecimal values where the procedure's scale is
 * known and with compareTo where it is not.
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

/**
 * ARTICDESGL_CALCULAR as the raw material window and the cost update call it: the cost of an
 * article is the sum of its breakdown, and UPDATE stores it with the price that the margin gives;
 * and ARTICDESGL_CAMBIAR, which replaces a material in the breakdown of an article.
 */
class ArticleCostTest {

    private static Connection open(String name) throws Exception {
        // Registration comes before the connection is made, so the CALL statements in the tests
        // resolve to these classes.
        XDriver.addProcedure("ARTICDESGL_CALCULAR", ArticleCostCalculator.class);
        XDriver.addProcedure("ARTICDESGL_CAMBIAR", BreakdownCodeChanger.class);
        Connection c = new EngineConnection(TestServer.url(name), "DBA", "SQL");
        try (Statement st = c.createStatement()) {
            // PVENTAIVA is left out of every insert here and is filled only by the UPDATE call.
            st.executeUpdate("CREATE TABLE ARTICULOS (CODIGO CHAR(20) NOT NULL, NOMBRE CHAR(40), TIPOIVA INTEGER, COSTEBRUTO DECIMAL(2),"
                    + " COSTEFIJO DECIMAL(2), COSTEMANUAL BIT, ESCALAC INTEGER, ESCALAV INTEGER, MARGENV BIT, MARGEN1 DECIMAL(2),"
                    + " PVENTA1 DECIMAL(2), PVENTAIVA DECIMAL(2), PRIMARY KEY (CODIGO))");
            st.executeUpdate("CREATE TABLE ARTICDESGL (ARTICULO CHAR(20) NOT NULL, MATPRIMA CHAR(20) NOT NULL, CAJAS INTEGER, UNIDADES DECIMAL(3), PRIMARY KEY (ARTICULO,MATPRIMA))");
            st.executeUpdate("CREATE TABLE IVATIPOS (CODIGO INTEGER NOT NULL, PORCENT DECIMAL(2), PRIMARY KEY (CODIGO))");
            // VAT type 1 at 21 % is the type article gives every row; it turns a price of 26.25
            // into 31.76.
            st.executeUpdate("INSERT INTO IVATIPOS (CODIGO,PORCENT) VALUES (1,21)");
            // MESA has 0 gross and 5 fixed cost and a 25 % margin; PATA costs 2.50 and TABLERO 10
            // + 1, neither with a margin.
            article(c, "MESA", "0", "5", "25");
            article(c, "PATA", "2.50", "0", null);
            article(c, "TABLERO", "10", "1", null);
            // Only UNIDADES is given, so CAJAS stays null in both breakdown lines.
            st.executeUpdate("INSERT INTO ARTICDESGL (ARTICULO,MATPRIMA,UNIDADES) VALUES ('MESA','PATA',4)");
            st.executeUpdate("INSERT INTO ARTICDESGL (ARTICULO,MATPRIMA,UNIDADES) VALUES ('MESA','TABLERO',1)");
        }
        return c;
    }

    /**
     * Inserts one article with VAT type 1, COSTEMANUAL and MARGENV false, both scales at 2 and
     * PVENTA1 at 0. The amounts arrive as strings so BigDecimal keeps their exact scale, and a
     * null margin leaves MARGEN1 null.
     */
    private static void article(Connection c, String code, String gross, String fixed, String margin) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA,COSTEBRUTO,COSTEFIJO,COSTEMANUAL,"
                + "ESCALAC,ESCALAV,MARGENV,MARGEN1,PVENTA1) VALUES (?,?,1,?,?,FALSE,2,2,FALSE,?,0)")) {
            ps.setObject(1, code);
            ps.setObject(2, code);
            ps.setObject(3, new BigDecimal(gross));
            ps.setObject(4, new BigDecimal(fixed));
            ps.setObject(5, margin == null ? null : new BigDecimal(margin));
            ps.executeUpdate();
        }
    }

    private static BigDecimal cost(Connection c, String code) throws SQLException {
        // Calls the procedure in SELECT mode for one article and returns the C.PCOSTE column of
        // the first row.
        try (PreparedStatement ps = c.prepareStatement("CALL ARTICDESGL_CALCULAR ('SELECT',?)")) {
            ps.setObject(1, code);
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getBigDecimal("C.PCOSTE");
        }
    }

    @Test
    void costIsTheSumOfTheBreakdownAndUpdateStoresItWithThePriceOfTheMargin() throws Exception {
        try (Connection c = open("ARTCOSTE")) {
            // 4 legs at 2.50 and a top at 10 + 1: 21.00; an article without breakdown keeps its own.
            assertEquals(new BigDecimal("21.00"), cost(c, "MESA"));
            assertEquals(new BigDecimal("11.00"), cost(c, "TABLERO"));
            // In UPDATE mode the parameter is a boolean rather than an article code, and the loop
            // reads every returned row before ARTICULOS is queried.
            try (PreparedStatement ps = c.prepareStatement("CALL ARTICDESGL_CALCULAR ('UPDATE',?)")) {
                ps.setObject(1, true);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                }
            }
            try (Statement st = c.createStatement()) {
                ResultSet rs = st.executeQuery("SELECT COSTEBRUTO,COSTEFIJO,PVENTA1,PVENTAIVA FROM ARTICULOS WHERE CODIGO='MESA'");
                rs.next();
                // Gross is the new cost less the fixed part; 21 with a 25 % markup sells at 26.25, 31.76 with VAT.
                assertEquals(0, new BigDecimal("16").compareTo(rs.getBigDecimal("COSTEBRUTO")));
                assertEquals(0, new BigDecimal("26.25").compareTo(rs.getBigDecimal("PVENTA1")));
                assertEquals(0, new BigDecimal("31.76").compareTo(rs.getBigDecimal("PVENTAIVA")));
            }
        }
    }

    @Test
    void anArticleInItsOwnBreakdownIsRefused() throws Exception {
        try (Connection c = open("ARTCICLO"); Statement st = c.createStatement()) {
            // Adding MESA to PATA's breakdown closes the loop MESA, PATA, MESA. The SELECT call
            // then fails with an SQLException whose message contains the phrase checked below.
            st.executeUpdate("INSERT INTO ARTICDESGL (ARTICULO,MATPRIMA,UNIDADES) VALUES ('PATA','MESA',1)");
            SQLException e = assertThrows(SQLException.class, () -> cost(c, "MESA"));
            assertEquals(true, e.getMessage().contains("aparece en su propio desglose"));
        }
    }

    @Test
    void aMaterialIsReplacedInTheBreakdownAndTheCostFollows() throws Exception {
        try (Connection c = open("ARTCAMBIO"); Statement st = c.createStatement()) {
            // PATA2 costs 3, so four of them plus the top at 11 give 12 + 11 = 23.00.
            article(c, "PATA2", "3", "0", null);
            try (PreparedStatement ps = c.prepareStatement("CALL ARTICDESGL_CAMBIAR (?,?,?)")) {
                // The three parameters are the article, the material to replace and its
                // replacement.
                ps.setObject(1, "MESA");
                ps.setObject(2, "PATA");
                ps.setObject(3, "PATA2");
                ps.executeUpdate();
            }
            // Ordered by MATPRIMA, both PATA and PATA2 would sort before TABLERO, so a first row
            // of PATA2 shows the PATA line was replaced. The CHAR(20) value comes back padded,
            // hence the trim.
            ResultSet rs = st.executeQuery("SELECT MATPRIMA FROM ARTICDESGL WHERE ARTICULO='MESA' ORDER BY MATPRIMA");
            rs.next();
            assertEquals("PATA2", rs.getString(1).trim());
            assertEquals(new BigDecimal("23.00"), cost(c, "MESA"));
        }
    }
}
