/*
 * Posts entries and lines by calling JournalEntry and JournalLine directly on the schema that
 * createLedger builds, which the import test reuses. Each call sends an INSERT or DELETE command
 * with a field map or a key. Each reply row carries the entry's running totals, and value and sum
 * read the per-period sums of the accounts back. A line adds to its own account and to the account
 * above it. Deleting the entry must take those sums out and remove its lines. A zero amount is
 * refused, and with the per-year numbering option a document number can be used only once.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.SQLRow;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * Posting journal entries (FRM_ASIENTOS, FRM_APUNTES): each line adds to the totals of its entry
 * and to the month sums of its account and of the accounts over it; deleting the entry takes them
 * out again.
 */
class JournalPostingTest {

    /**
     * Fourteen period dates FECHA0 to FECHA13 go into PARCONT and fourteen debit and credit pairs
     * into CUENTAS, so sum pair n belongs to the period that FECHAn closes. With the dates
     * inserted here, a mid-February line lands in pair 2.
     */
    static void createLedger(Statement st) throws SQLException {
        StringBuilder dates = new StringBuilder(), sums = new StringBuilder();
        for (int i = 0; i < 14; i++) {
            dates.append(", FECHA").append(i).append(" DATE");
            sums.append(", DEBE").append(i).append(" DECIMAL(2), HABER").append(i).append(" DECIMAL(2)");
        }
        st.executeUpdate("CREATE TABLE PARCONT (CODIGO INTEGER NOT NULL, NIVMOV INTEGER, FECHABLOQ DATE" + dates + ", PRIMARY KEY (CODIGO))");
        st.executeUpdate("INSERT INTO PARCONT (CODIGO, NIVMOV, FECHA0, FECHA1, FECHA2, FECHA3, FECHA4, FECHA5, FECHA6, FECHA7, FECHA8,"
                + " FECHA9, FECHA10, FECHA11, FECHA12, FECHA13) VALUES (1, 8, '2024-01-01', '2024-01-31', '2024-02-29', '2024-03-31',"
                + " '2024-04-30', '2024-05-31', '2024-06-30', '2024-07-31', '2024-08-31', '2024-09-30', '2024-10-31', '2024-11-30',"
                + " '2024-12-31', '2025-01-31')");
        // CACUM names the upper account into which a sub-account's sums are added.
        st.executeUpdate("CREATE TABLE CUENTAS (CODIGO CHAR(8) NOT NULL, NOMBRE CHAR(40), NIVEL INTEGER, CACUM CHAR(8), IMPUTACION CHAR(4),"
                + " DEBEANT DECIMAL(2), HABERANT DECIMAL(2), DEBEANT2 DECIMAL(2), HABERANT2 DECIMAL(2), RDEBE DECIMAL(2), RHABER DECIMAL(2)"
                + sums + ", PRIMARY KEY (CODIGO))");
        st.executeUpdate("CREATE TABLE ASIENTOS (CODIGO INTEGER NOT NULL, FECHA DATE, DIARIO INTEGER, DOCANYO INTEGER, DOCNUMERO INTEGER,"
                + " DEBE DECIMAL(2), HABER DECIMAL(2), PRIMARY KEY (CODIGO))");
        st.executeUpdate("CREATE TABLE APUNTES (ASIENTO INTEGER NOT NULL, LINEA INTEGER NOT NULL, FECHA DATE, CUENTA CHAR(8), CONCEP INTEGER,"
                + " DOCUM CHAR(20), CONTRAP CHAR(8), ESDEBE BIT, VALOR DECIMAL(2), REPASO BIT, IMPUTACION CHAR(4), OBSERV CHAR(40),"
                + " PRIMARY KEY (ASIENTO, LINEA))");
    }

    /**
     * The cast holds for the DECIMAL columns; value returns null if the column is null.
     */
    static BigDecimal sum(Connection c, String column, String account) throws SQLException {
        return (BigDecimal) value(c, column, account);
    }

    static Object value(Connection c, String column, String account) throws SQLException {
        // The account code is pasted into the SQL text, and rs.next() is not checked, so an
        // unknown code makes getObject throw.
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT " + column + " FROM CUENTAS WHERE CODIGO='" + account + "'")) {
            rs.next();
            return rs.getObject(1);
        }
    }

    /**
     * Every line carries the same February date, so every line posts to period 2.
     */
    private static XMap line(int entry, int line, String account, boolean debit, String amount) {
        XMap values = new XMap();
        values.put("ASIENTO", entry);
        values.put("LINEA", line);
        values.put("FECHA", new XDate(20240215));
        values.put("CUENTA", account);
        values.put("ESDEBE", debit);
        values.put("VALOR", new BigDecimal(amount));
        return values;
    }

    @Test
    void linesPostToTheEntryAndTheAccountsAndDeletingTheEntryTakesThemOut() throws Exception {
        try (Connection c = new EngineConnection(TestServer.url("DIARIO"), "DBA", "SQL"); Statement st = c.createStatement()) {
            createLedger(st);
            AccountAssigner accounts = new AccountAssigner();
            accounts.setConnection(c);
            // The parent starts with zero period-2 sums, so later checks compare numbers rather
            // than null.
            st.executeUpdate("INSERT INTO CUENTAS (CODIGO, NOMBRE, NIVEL" + ", DEBE2, HABER2" + ") VALUES ('4300', 'Clientes', 4, 0, 0)");
            accounts.assign("43000001", "Cliente uno");
            accounts.assign("70000001", "Ventas");
            // The stored code is padded as a CHAR, hence the trim.
            assertEquals("4300", value(c, "CACUM", "43000001").toString().trim());

            JournalEntry entries = new JournalEntry();
            entries.setConnection(c);
            XMap header = new XMap();
            header.put("FECHA", new XDate(20240215));
            // The reply row of the INSERT gives the code that the entry was given.
            entries.execute(XArray.valueOf("INSERT", header));
            int entry = entries.nextRow().getInteger("CODIGO");

            JournalLine lines = new JournalLine();
            lines.setConnection(c);
            lines.execute(XArray.valueOf("INSERT", line(entry, 1, "43000001", true, "121")));
            // The reply row is read before the next command is sent.
            lines.nextRow();
            // A negative amount goes to the other side.
            lines.execute(XArray.valueOf("INSERT", line(entry, 2, "70000001", true, "-121")));
            // After both lines the totals are 121 on each side: the first line debits 121, and the
            // second line's -121 marked as debit counts as a 121 credit.
            SQLRow totals = lines.nextRow();
            assertEquals(0, new BigDecimal("121").compareTo(totals.getBigDecimal("DEBETOT")));
            assertEquals(0, new BigDecimal("121").compareTo(totals.getBigDecimal("HABERTOT")));
            // February is period 2; the upper account takes the sums of its sub-account.
            assertEquals(0, new BigDecimal("121").compareTo(sum(c, "DEBE2", "43000001")));
            // The upper account 4300 takes the same 121 as its sub-account 43000001.
            assertEquals(0, new BigDecimal("121").compareTo(sum(c, "DEBE2", "4300")));
            assertEquals(0, new BigDecimal("121").compareTo(sum(c, "HABER2", "70000001")));

            // A zero amount has no side, and the insert must fail.
            XMap zero = line(entry, 3, "70000001", true, "0");
            assertThrows(SQLException.class, () -> lines.execute(XArray.valueOf("INSERT", zero)));

            // Deleting the header must undo both lines' sums and remove the lines themselves.
            entries.execute(XArray.valueOf("DELETE", XArray.valueOf(entry)));
            // signum is used so that the check holds whatever the scale of the zero.
            assertEquals(0, sum(c, "DEBE2", "4300").signum());
            assertEquals(0, sum(c, "HABER2", "70000001").signum());
            try (ResultSet rs = st.executeQuery("SELECT ASIENTO FROM APUNTES")) {
                assertFalse(rs.next());
            }
            // Closed in reverse order of creation.
            lines.close();
            entries.close();
            accounts.close();
        }
    }

    @Test
    void aNumberedEntryKeepsItsDocumentNumberToItself() throws Exception {
        try (Connection c = new EngineConnection(TestServer.url("DIARIONUM"), "DBA", "SQL"); Statement st = c.createStatement()) {
            createLedger(st);
            JournalEntry entries = new JournalEntry();
            entries.setConnection(c);
            XMap header = new XMap();
            header.put("FECHA", new XDate(20240215));
            header.put("DOCNUMERO", 7);
            // The option numbers the entries by year: 2024/7 is taken by the first one.
            entries.execute(XArray.valueOf("INSERT", header, true));
            // The same number in the same year is refused the second time.
            assertThrows(SQLException.class, () -> entries.execute(XArray.valueOf("INSERT", header, true)));
            header.put("DOCNUMERO", 8);
            // Number 8 is still free, so this insert succeeds.
            entries.execute(XArray.valueOf("INSERT", header, true));
            entries.close();
        }
    }
}
