/*
 * A @BeforeAll step builds one database that both tests use. It holds the 2024 year dates in
 * PARCONT, one type, one linear method and two cards. Card 1 was acquired in 2024 and has a single
 * data row. Card 2 has data rows from 2010 and 2015, 9500 already amortized and one posted line of
 * 1000. AmortizationSchedule is run for the 2024 year end and AmortizationRows for method 1. Each
 * is read with nextRow until it gives null.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.SQLRow;
import lib.util.XArray;
import lib.util.XDate;

/**
 * The amortization schedule (cuadro de amortización) of the cards still running, each card read
 * through AssetLoader: the linear share of the year, and the last share cut to what is pending.
 */
class AmortizationScheduleTest {

    /**
     * Binds each value to parameter i+1 and runs one update, closing the statement on return.
     */
    private static void exec(Connection c, String sql, Object... values) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
            ps.executeUpdate();
        }
    }

    private static final String DB = "AMORTIZACIONES";

    @BeforeAll
    static void createCards() throws Exception {
        try (Connection c = connect(); Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE PARCONT (CODIGO INTEGER NOT NULL, FECHA0 DATE, FECHA12 DATE, PRIMARY KEY (CODIGO))");
            // FECHA0 and FECHA12 hold 1 January and 31 December 2024, the year the schedule is
            // computed for.
            exec(c, "INSERT INTO PARCONT (CODIGO, FECHA0, FECHA12) VALUES (1, ?, ?)", new XDate(20240101), new XDate(20241231));
            st.executeUpdate("CREATE TABLE AMORTIP (CODIGO INTEGER NOT NULL, NOMBRE CHAR(40), CUAMACU CHAR(12), CUDOTAC CHAR(12), PRIMARY KEY (CODIGO))");
            st.executeUpdate("INSERT INTO AMORTIP (CODIGO, NOMBRE, CUAMACU, CUDOTAC) VALUES (1, 'Maquinaria', '2813', '6813')");
            st.executeUpdate("CREATE TABLE AMORMET (CODIGO INTEGER NOT NULL, NOMBRE CHAR(40), PRIMARY KEY (CODIGO))");
            st.executeUpdate("INSERT INTO AMORMET (CODIGO, NOMBRE) VALUES (1, 'Lineal')");
            st.executeUpdate("CREATE TABLE AMORTIZ (TIPO INTEGER NOT NULL, CODIGO INTEGER NOT NULL, NOMBRE CHAR(40), FECHAADQ DATE,"
                    + " FECHAFIN DATE, FECHABAJ DATE, MOTIVOBAJ CHAR(40), ACUMULADA DECIMAL(12,2), PRIMARY KEY (TIPO, CODIGO))");
            st.executeUpdate("CREATE TABLE AMORDAT (TIPO INTEGER NOT NULL, CODIGO INTEGER NOT NULL, FECHAINI DATE NOT NULL, METODO INTEGER,"
                    + " COSTEINI DECIMAL(12,2), RESIDUAL DECIMAL(12,2), ACUMIMP DECIMAL(12,2), COEF DECIMAL(5,2), VIDAUTIL DECIMAL(5,2),"
                    + " PORCENT DECIMAL(5,2), FACTOR DECIMAL(5,2), PRIMARY KEY (TIPO, CODIGO, FECHAINI))");
            st.executeUpdate("CREATE TABLE AMORLIN (TIPO INTEGER NOT NULL, CODIGO INTEGER NOT NULL, FECHAINI DATE NOT NULL, FECHA DATE NOT NULL,"
                    + " IMPORTE DECIMAL(12,2), ASIENTO INTEGER, PRIMARY KEY (TIPO, CODIGO, FECHAINI, FECHA))");
            exec(c, "INSERT INTO AMORTIZ (TIPO, CODIGO, NOMBRE, FECHAADQ, ACUMULADA) VALUES (1, 1, 'Torno', ?, 0)", new XDate(20240101));
            // Card 2 already has 9500 of its 10000 cost amortized, leaving 500 pending, which caps
            // its share for the year.
            exec(c, "INSERT INTO AMORTIZ (TIPO, CODIGO, NOMBRE, FECHAADQ, ACUMULADA) VALUES (1, 2, 'Prensa', ?, 9500)", new XDate(20150101));
            // The data of a card change over time; the latest start (2015-01-01 for card 2) is the one in force.
            exec(c, "INSERT INTO AMORDAT (TIPO, CODIGO, FECHAINI, METODO, COSTEINI, RESIDUAL, ACUMIMP, VIDAUTIL)"
                    + " VALUES (1, 1, ?, 1, 10000, 0, 0, 10)", new XDate(20240101));
            // This 2010 row, with cost 5000 and coefficient 20, starts before the 2015 row. Both
            // tests therefore expect the 2015 cost of 10000.
            exec(c, "INSERT INTO AMORDAT (TIPO, CODIGO, FECHAINI, METODO, COSTEINI, RESIDUAL, ACUMIMP, COEF)"
                    + " VALUES (1, 2, ?, 1, 5000, 0, 0, 20)", new XDate(20100101));
            exec(c, "INSERT INTO AMORDAT (TIPO, CODIGO, FECHAINI, METODO, COSTEINI, RESIDUAL, ACUMIMP, COEF)"
                    + " VALUES (1, 2, ?, 1, 10000, 0, 0, 10)", new XDate(20150101));
            // A posted share of 1000 for card 2 on 31 December 2023, the year before the one
            // scheduled.
            exec(c, "INSERT INTO AMORLIN (TIPO, CODIGO, FECHAINI, FECHA, IMPORTE) VALUES (1, 2, ?, ?, 1000)", new XDate(20150101), new XDate(20231231));

        }
    }

    /**
     * Each caller gets a new connection and closes it itself.
     */
    private static Connection connect() throws Exception {
        return new EngineConnection(TestServer.url(DB), "DBA", "SQL");
    }

    @Test
    void computesTheYearShareOfEachRunningCard() throws Exception {
        try (Connection c = connect()) {
            AmortizationSchedule schedule = new AmortizationSchedule();
            schedule.setConnection(c);
            // The second value is the date the year's share is computed to; the first place is
            // passed false.
            schedule.execute(XArray.valueOf(false, new XDate(20241231)));

            SQLRow first = schedule.nextRow();
            assertEquals(1, first.getInt("CODIGO"));
            assertEquals("Maquinaria", first.getString("T_NOMBRE").trim());
            // 2024 is a leap year, so the whole year from 1 January counts 366 days.
            assertEquals(366, first.getInt("DIAS"));
            // Card 1 runs on VIDAUTIL 10, not COEF. 10 % of 10000 for a full year is 1000, leaving
            // 10000 - 1000 = 9000 pending.
            assertEquals(0, new BigDecimal("1000.00").compareTo(first.getBigDecimal("IMPORTE")));
            assertEquals(0, new BigDecimal("9000.00").compareTo(first.getBigDecimal("PENDIENTE")));

            SQLRow second = schedule.nextRow();
            assertEquals(2, second.getInt("CODIGO"));
            // 10000 at 10 % would be 1000 for the year, but only 500 is left to amortize.
            assertEquals(0, new BigDecimal("500").compareTo(second.getBigDecimal("IMPORTE")));
            // Adding the 500 to the 9500 already amortized reaches the full cost of 10000, so
            // nothing is left pending.
            assertEquals(0, second.getBigDecimal("PENDIENTE").signum());
            // Both cards have no FECHABAJ and both are returned, so a third call gives null.
            assertNull(schedule.nextRow());
            schedule.close();
        }
    }

    @Test
    void listsEachCardWithItsCurrentDataAndPlannedEnd() throws Exception {
        try (Connection c = connect()) {
            AmortizationRows rows = new AmortizationRows();
            rows.setConnection(c);
            // Linear cards (method 1) still in service.
            rows.execute(XArray.valueOf(null, 1, null, null, null));
            SQLRow first = rows.nextRow();
            assertEquals(1, first.getInt("CODIGO"));
            // A useful life of 10 years is 10 % a year: the card ends on the eve of 2034.
            assertEquals(0, new BigDecimal("10").compareTo(first.getBigDecimal("VIDAUTIL")));
            // Ten years counted from 1 January 2024 end on 31 December 2033.
            assertEquals(new XDate(20331231), first.getDate("FECHAFIN"));
            assertNull(first.get("FIN"));
            // METODO comes back as the method's name from AMORMET, not the number stored in
            // AMORDAT.
            assertEquals("Lineal", first.getString("METODO").trim());
            SQLRow second = rows.nextRow();
            // The data in force are those of 2015: cost 10000.
            assertEquals(0, new BigDecimal("10000").compareTo(second.getBigDecimal("COSTEINI")));
            // Pending is the 10000 cost less the 9500 in ACUMULADA, which is 500.
            assertEquals(0, new BigDecimal("500").compareTo(second.getBigDecimal("PENDIENTE")));
            assertNull(rows.nextRow());
            // Closes the row source before try-with-resources closes the connection.
            rows.close();
        }
    }
}
