/*
 * Builds a small accounting database on the test server and checks the single level-4 row that
 * AccountBalanceRows returns for the period from 1 February to 31 December 2024. The database
 * holds one PARCONT row, a CUENTAS chart with fourteen debit/credit column pairs, and four journal
 * lines in APUNTES. The group account 4300 carries stored column sums. Its two level-8
 * sub-accounts have journal lines on both sides of the period start, so the test can tell the
 * period's movements apart from the stored totals.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.SQLRow;
import lib.util.XArray;
import lib.util.XDate;

/**
 * Sums and balances of the accounts of a level between two dates: the sums of the period come
 * from the journal lines (AccountSums), an upper-level account taking those of its sub-accounts.
 */
class AccountBalanceRowsTest {

    /**
     * Binds each value by position (array index i goes to JDBC parameter i+1, since parameters
     * count from 1) and runs one update; the statement is closed on return.
     */
    private static void exec(Connection c, String sql, Object... values) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
            ps.executeUpdate();
        }
    }

    @Test
    void sumsThePeriodMovementsOfTheAccountsOfALevel() throws Exception {
        try (Connection c = new EngineConnection(TestServer.url("SUMASYSALDOS"), "DBA", "SQL");
                Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE PARCONT (CODIGO INTEGER NOT NULL, NIVMOV INTEGER, PRIMARY KEY (CODIGO))");
            // The single PARCONT row, code 1, holds NIVMOV 8, the level given below to the
            // eight-character accounts.
            st.executeUpdate("INSERT INTO PARCONT (CODIGO, NIVMOV) VALUES (1, 8)");
            StringBuilder sums = new StringBuilder();
            // Appends fourteen pairs of columns, DEBE0/HABER0 through DEBE13/HABER13, all
            // DECIMAL(2).
            for (int i = 0; i < 14; i++) sums.append(", DEBE").append(i).append(" DECIMAL(2), HABER").append(i).append(" DECIMAL(2)");
            st.executeUpdate("CREATE TABLE CUENTAS (CODIGO CHAR(8) NOT NULL, NOMBRE CHAR(40), NIVEL INTEGER NOT NULL" + sums
                    + ", PRIMARY KEY (CODIGO), UNIQUE (NIVEL, CODIGO))");
            StringBuilder zeros = new StringBuilder();
            for (int i = 0; i < 14; i++) zeros.append(", DEBE").append(i).append(", HABER").append(i);
            // The 28 literal zeros fill every DEBEn/HABERn column, so only the three placeholders
            // for code, name and level are bound by exec.
            String insert = "INSERT INTO CUENTAS (CODIGO, NOMBRE, NIVEL" + zeros + ") VALUES (?, ?, ?" + ", 0".repeat(28) + ")";
            exec(c, insert, "4300", "Clientes", 4);
            exec(c, insert, "43000001", "Cliente uno", 8);
            exec(c, insert, "43000002", "Cliente dos", 8);
            // Only 4300 gets stored sums: a debit of 150 in column 1 and a credit of 40 in column
            // 2.
            st.executeUpdate("UPDATE CUENTAS SET DEBE1=150, HABER2=40 WHERE CODIGO='4300'");
            st.executeUpdate("CREATE TABLE APUNTES (ASIENTO INTEGER NOT NULL, LINEA INTEGER NOT NULL, FECHA DATE, CUENTA CHAR(8),"
                    + " ESDEBE BIT, VALOR DECIMAL(2), PRIMARY KEY (ASIENTO, LINEA))");
            // LINEA is fixed at 1, so each line needs its own ASIENTO to keep the (ASIENTO, LINEA)
            // key unique.
            String line = "INSERT INTO APUNTES (ASIENTO, LINEA, FECHA, CUENTA, ESDEBE, VALOR) VALUES (?, 1, ?, ?, ?, ?)";
            // Dated 15 January, before the period starts on 1 February, so this debit of 100 must
            // not reach DEBE.
            exec(c, line, 1, new XDate(20240115), "43000001", true, new BigDecimal("100"));
            exec(c, line, 2, new XDate(20240210), "43000001", false, new BigDecimal("40"));
            // Also January, so this debit of 50 is left out too; only the credit of 40 on 10
            // February falls inside the period.
            exec(c, line, 3, new XDate(20240120), "43000002", true, new BigDecimal("50"));
            // A movement of another group stays out of 4300.
            exec(c, line, 4, new XDate(20240220), "57200001", true, new BigDecimal("999"));

            AccountBalanceRows rows = new AccountBalanceRows();
            rows.setConnection(c);
            // Level 4 and the period bounds fill the third to fifth places; the first two places
            // are left null.
            rows.execute(XArray.valueOf(null, null, 4, new XDate(20240201), new XDate(20241231)));
            // 4300 is the only level-4 account, so one row comes back and the next call gives
            // null.
            SQLRow row = rows.nextRow();
            assertEquals("4300", row.getString("CODIGO").trim());
            // From February on only the credit of 40 moved; the stored totals are those of the year.
            assertEquals(0, row.getBigDecimal("DEBE").signum());
            // compareTo is used instead of equals so that a scale difference such as 40 against
            // 40.00 does not fail the check.
            assertEquals(0, new BigDecimal("40").compareTo(row.getBigDecimal("HABER")));
            assertEquals(0, new BigDecimal("150").compareTo(row.getBigDecimal("DEBETOT")));
            assertNull(rows.nextRow());
            // The row source is closed before its connection, which try-with-resources closes
            // afterwards.
            rows.close();
        }
    }
}
