/*
 * Tests the stock queries of BoxCalculator and ArticleStockQuery, the static box count, and the
 * exchange and VAT rates of ExchangeRates, each against a fresh engine database. Each database
 * test creates its own tables and fills them through exec. It then calls setConnection before
 * execute, query or getRate, reads rows with nextRow until it returns null, and closes the object
 * at the end.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import bd4.jdbc.SQLRow;
import bd4.jdbc.EngineConnection;
import lib.util.XArray;
import lib.util.XDate;

/**
 * The stock of an article (STOCK_CALCULAR) with its boxes, and the exchange and VAT rates that
 * the documents convert with.
 */
class StockAndRatesTest {

    /**
     * Binds each value by position, counting from 1, with setObject, then runs the update. With no
     * values the SQL must hold only literals, as most of the inserts here do.
     */
    private static void exec(Connection c, String sql, Object... values) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
            ps.executeUpdate();
        }
    }

    @Test
    void stockOfAnArticleInOneOrAllWarehousesAndOfASerial() throws Exception {
        try (Connection c = new EngineConnection(TestServer.url("STOCKCALC"), "DBA", "SQL");
                Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE ARTICALM (ARTICULO CHAR(15) NOT NULL, ALMACEN INTEGER NOT NULL, STOCKUNI DECIMAL(12,3), STOCKCAJ INTEGER, PRIMARY KEY (ARTICULO, ALMACEN))");
            st.executeUpdate("CREATE TABLE ARTSERALM (ARTICULO CHAR(15) NOT NULL, SERIE CHAR(20) NOT NULL, ALMACEN INTEGER NOT NULL, STOCKUNI DECIMAL(12,3), STOCKCAJ INTEGER, FECHAENT DATE, PRIMARY KEY (ARTICULO, SERIE, ALMACEN))");
            exec(c, "INSERT INTO ARTICALM (ARTICULO, ALMACEN, STOCKUNI, STOCKCAJ) VALUES ('A1', 1, 30, 3)");
            exec(c, "INSERT INTO ARTICALM (ARTICULO, ALMACEN, STOCKUNI, STOCKCAJ) VALUES ('A1', 2, 12, 1)");
            exec(c, "INSERT INTO ARTICALM (ARTICULO, ALMACEN, STOCKUNI, STOCKCAJ) VALUES ('B1', 1, 5, 0)");
            exec(c, "INSERT INTO ARTSERALM (ARTICULO, SERIE, ALMACEN, STOCKUNI, STOCKCAJ) VALUES ('A1', 'L7', 2, 4, 0)");

            BoxCalculator stock = new BoxCalculator();
            stock.setConnection(c);
            // Article A1 in warehouse 2 gives that warehouse's 12 units and 1 box, not A1's total
            // over both warehouses.
            stock.execute(XArray.valueOf("A1", 2));
            SQLRow row = stock.nextRow();
            // compareTo is used because a DECIMAL(12,3) value comes back with scale 3, and
            // BigDecimal.equals would tell 12.000 from 12.
            assertEquals(0, new BigDecimal(12).compareTo(row.getBigDecimal("STOCKUNI")));
            assertEquals(1, row.getInt("STOCKCAJ"));
            // A null second row shows that one article in one warehouse yields exactly one row.
            assertNull(stock.nextRow());

            // With no serial and no warehouse the query totals A1 over ARTICALM, 30 + 12 = 42; the
            // 4 units of serial L7 are not added.
            stock.query("A1", null, null, new XDate(20240101));
            assertEquals(0, new BigDecimal(42).compareTo(stock.nextRow().getBigDecimal("STOCKUNI")));
            // Once a serial is given, the stock comes from ARTSERALM, the 4 units of L7 in
            // warehouse 2.
            stock.query("A1", "L7", 2, null);
            assertEquals(0, new BigDecimal(4).compareTo(stock.nextRow().getBigDecimal("STOCKUNI")));
            // An article with no rows still yields a row, with zero units and zero boxes rather
            // than nulls.
            stock.query("Z9", null, 1, null);
            row = stock.nextRow();
            assertEquals(0, row.getBigDecimal("STOCKUNI").signum());
            assertEquals(0, row.getInt("STOCKCAJ"));
            stock.close();

            // STOCK_ARTSERIE totals a serial over the warehouses and counts its boxes: 30 units at 12 a box.
            exec(c, "INSERT INTO ARTSERALM (ARTICULO, SERIE, ALMACEN, STOCKUNI, STOCKCAJ) VALUES ('A1', 'L7', 1, 26, 0)");
            ArticleStockQuery serial = new ArticleStockQuery();
            serial.setConnection(c);
            // The third value is the units per box, which drives the STOCKCAJ count rather than
            // the stored boxes, which are 0.
            serial.execute(XArray.valueOf("A1", "L7", new BigDecimal(12)));
            row = serial.nextRow();
            assertEquals(0, new BigDecimal(30).compareTo(row.getBigDecimal("STOCKUNI")));
            // 4 + 26 = 30 units at 12 a box is 2.5, and it gives 3 boxes.
            assertEquals(3, row.getInt("STOCKCAJ"));
            serial.close();
        }
    }

    @Test
    void boxesFollowTheUnitsPerBoxOrKeepTheCount() {
        // 25 units at 12 a box are 2 boxes and 30 are 3; a negative size counts by its value.
        assertEquals(2, BoxCalculator.computeBoxes(new BigDecimal(25), new BigDecimal(12), 0));
        // Together with the cases above, the results fit rounding to the nearest box with halves
        // away from zero: 25/12 ≈ 2.08 gives 2, 30/12 = 2.5 gives 3, and -30/12 = -2.5 gives -3.
        assertEquals(3, BoxCalculator.computeBoxes(new BigDecimal(30), new BigDecimal(-12), 0));
        assertEquals(-3, BoxCalculator.computeBoxes(new BigDecimal(-30), new BigDecimal(12), 0));
        // With a zero box size, the third argument, the count already held, is returned unchanged.
        assertEquals(7, BoxCalculator.computeBoxes(new BigDecimal(30), BigDecimal.ZERO, 7));
        // A null size with a null count gives null, not zero.
        assertNull(BoxCalculator.computeBoxes(new BigDecimal(30), null, null));
    }

    @Test
    void exchangeRateOfTheLatestDayAndVatRateOfTheType() throws Exception {
        try (Connection c = new EngineConnection(TestServer.url("CAMBIOS"), "DBA", "SQL");
                Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE CAMBIOS (MONEDA INTEGER NOT NULL, FECHA DATE NOT NULL, CAMBIO DECIMAL(15,6), PRIMARY KEY (MONEDA, FECHA))");
            st.executeUpdate("CREATE TABLE IVATIPOS (CODIGO INTEGER NOT NULL, PORCENT DECIMAL(5,2), REQUIV DECIMAL(5,2), PRIMARY KEY (CODIGO))");
            exec(c, "INSERT INTO CAMBIOS (MONEDA, FECHA, CAMBIO) VALUES (2, ?, 1.10)", new XDate(20240101));
            exec(c, "INSERT INTO CAMBIOS (MONEDA, FECHA, CAMBIO) VALUES (2, ?, 1.20)", new XDate(20240301));
            exec(c, "INSERT INTO IVATIPOS (CODIGO, PORCENT, REQUIV) VALUES (1, 21, 5.2)");

            ExchangeRates rates = new ExchangeRates();
            rates.setConnection(c);
            // A day between the two rates of currency 2 gets the rate of the latest earlier day.
            assertEquals(0, new BigDecimal("1.10").compareTo(rates.getRate(2, new XDate(20240229))));
            // On the day of a rate, that day's rate is used.
            assertEquals(0, new BigDecimal("1.20").compareTo(rates.getRate(2, new XDate(20240301))));
            // Currency 1 has no rows in CAMBIOS and still gets a rate of 1.
            assertEquals(0, BigDecimal.ONE.compareTo(rates.getRate(1, new XDate(20200101))));
            // A day before any rate of the currency throws SQLException instead of returning null.
            assertThrows(SQLException.class, () -> rates.getRate(2, new XDate(20231231)));
            // The one-argument getRate reads the VAT type's PORCENT, 21, not its REQUIV.
            assertEquals(0, new BigDecimal(21).compareTo(rates.getRate(1)));
            // An unknown VAT type throws, as a day before any exchange rate does.
            assertThrows(SQLException.class, () -> rates.getRate(4));
            rates.close();
        }
    }
}
