/*
 * Checks how FiscalYearResolver names the fiscal year of a date, and how FiscalYearInfo reads the
 * period dates and the lock date. Both read a single PARCONT row built in a separate database. A
 * second test calls the static resolve directly on a start and an end date.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import lib.util.XDate;

/**
 * The fiscal year of a date and the dates of the year, read from the company's PARCONT row as
 * the documents and the journal read them.
 */
class FiscalYearTest {

    @Test
    void aYearOpeningInJulyNamesTheDatesUntilTheNextJuly() throws Exception {
        try (Connection c = new EngineConnection(TestServer.url("EJERCICIOS"), "DBA", "SQL");
                Statement st = c.createStatement()) {
            // PARCONT gets CODIGO, FECHABLOQ and 14 dates, FECHA0 to FECHA13.
            StringBuilder columns = new StringBuilder("CODIGO INTEGER NOT NULL, FECHABLOQ DATE");
            StringBuilder names = new StringBuilder("CODIGO,FECHABLOQ");
            // CODIGO is fixed at 1. The 15 marks bind FECHABLOQ, then FECHA0 to FECHA13.
            StringBuilder marks = new StringBuilder("1,?");
            for (int i = 0; i < 14; i++) {
                columns.append(", FECHA").append(i).append(" DATE");
                names.append(",FECHA").append(i);
                marks.append(",?");
            }
            st.executeUpdate("CREATE TABLE PARCONT (" + columns + ", PRIMARY KEY (CODIGO))");
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO PARCONT (" + names + ") VALUES (" + marks + ")")) {
                ps.setObject(1, new XDate(20240930));
                ps.setObject(2, new XDate(20240701));
                for (int i = 1; i <= 12; i++)
                    ps.setObject(2 + i, new XDate(i <= 6 ? 20240001 + (6 + i) * 100 : 20250001 + (i - 6) * 100));
                ps.setObject(15, new XDate(20250630));
                ps.executeUpdate();
            }

            FiscalYearResolver years = new FiscalYearResolver();
            years.setConnection(c);
            assertEquals(2024, years.yearOf(new XDate(20240701)));
            assertEquals(2024, years.yearOf(new XDate(20250630)));
            assertEquals(2025, years.yearOf(new XDate(20250701)));
            // 30 June 2024 lies before the opening date, so it belongs to the previous year, 2023.
            // 1 July 2025 likewise falls past the closing date and is named 2025.
            assertEquals(2023, years.yearOf(new XDate(20240630)));

            FiscalYearInfo info = new FiscalYearInfo();
            info.setConnection(c);
            assertEquals(new XDate(20240701), info.getPeriodDate(0));
            assertEquals(new XDate(20250101), info.getPeriodDate(7));
            assertEquals(new XDate(20250630), info.getPeriodDate(13));
            assertEquals(new XDate(20240930), info.getLockDate());
        }
    }

    @Test
    void aCalendarYearIsItsOwnName() {
        assertEquals(2024, FiscalYearResolver.resolve(new XDate(20240101), new XDate(20241231)));
        // The same start with an end of 1 January 2025 is named 2025, while ending on 31 December
        // keeps 2024.
        assertEquals(2025, FiscalYearResolver.resolve(new XDate(20240101), new XDate(20250101)));
    }
}
