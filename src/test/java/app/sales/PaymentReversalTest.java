/*
 * Checks that reversing a paid payment with PaymentReverter restores it and rewrites its group's
 * journal entry. On a fresh ledger the test creates only the tables the reverter reads, two paid
 * payments of 100 and 40 to two suppliers, and one entry posted the way a payment order posts it:
 * each supplier is debited and the bank account is credited with the 140 total. After payment 1 is
 * reversed, that payment must be pending with no payment date and its supplier's pending total
 * must be 100. The entry must hold only payment 2, so its lines and its header both total 40.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import lib.util.XArray;
import lib.util.XDate;

/**
 * Taking a paid payment back (PAGOS_DESHACER): it is pending again, its supplier owes it again and
 * the entry of its payment group is written anew with the payments left in the group.
 */
class PaymentReversalTest {

    @Test
    void aPaymentTakenBackLeavesTheGroupEntryWithTheOthers() throws Exception {
        // A fresh database on the test server; createLedger supplies the accounting tables, such
        // as CUENTAS and ASIENTOS, that are used here but not created here.
        try (Connection c = new EngineConnection(TestServer.url("PAGOSDESHACER"), "DBA", "SQL"); Statement st = c.createStatement()) {
            JournalPostingTest.createLedger(st);
            st.executeUpdate("INSERT INTO CUENTAS (CODIGO, NOMBRE, NIVEL, DEBE2, HABER2) VALUES ('40000001', 'Proveedor uno', 8, 0, 0)");
            st.executeUpdate("INSERT INTO CUENTAS (CODIGO, NOMBRE, NIVEL, DEBE2, HABER2) VALUES ('40000002', 'Proveedor dos', 8, 0, 0)");
            st.executeUpdate("INSERT INTO CUENTAS (CODIGO, NOMBRE, NIVEL, DEBE2, HABER2) VALUES ('57200001', 'Banco', 8, 0, 0)");
            st.executeUpdate("CREATE TABLE CONTACTOS (TIPO CHAR(1) NOT NULL, CODIGO INTEGER NOT NULL, CUENTA CHAR(8), PRIMARY KEY (TIPO, CODIGO))");
            st.executeUpdate("INSERT INTO CONTACTOS (TIPO, CODIGO, CUENTA) VALUES ('P', 1, '40000001')");
            st.executeUpdate("INSERT INTO CONTACTOS (TIPO, CODIGO, CUENTA) VALUES ('P', 2, '40000002')");
            // PAGOSPDT is the supplier's pending total; both suppliers start at 0, so any later
            // value is what the reversal added.
            st.executeUpdate("CREATE TABLE PROVEEDORES (CODIGO INTEGER NOT NULL, PAGOSPDT DECIMAL(2), PRIMARY KEY (CODIGO))");
            st.executeUpdate("INSERT INTO PROVEEDORES (CODIGO, PAGOSPDT) VALUES (1, 0)");
            st.executeUpdate("INSERT INTO PROVEEDORES (CODIGO, PAGOSPDT) VALUES (2, 0)");
            st.executeUpdate("CREATE TABLE PAGOS (CODIGO INTEGER NOT NULL, SITUACION CHAR(1), CONTIP CHAR(1), CONCOD INTEGER, CAMBIO DECIMAL(6),"
                    + " IMPORTE DECIMAL(2), DOCUMENTO CHAR(20), FECHAPAG DATE, PRIMARY KEY (CODIGO))");
            // Both payments start in situation '2' with a payment date, which is the state the
            // reverter undoes.
            st.executeUpdate("INSERT INTO PAGOS (CODIGO, SITUACION, CONTIP, CONCOD, CAMBIO, IMPORTE, DOCUMENTO, FECHAPAG) VALUES (1, '2', 'P', 1, 1, 100, 'F-1', '2024-02-10')");
            st.executeUpdate("INSERT INTO PAGOS (CODIGO, SITUACION, CONTIP, CONCOD, CAMBIO, IMPORTE, DOCUMENTO, FECHAPAG) VALUES (2, '2', 'P', 2, 1, 40, 'F-2', '2024-02-10')");
            st.executeUpdate("CREATE TABLE GPAGOS (CODIGO INTEGER NOT NULL, ASIENTO INTEGER, CONCEP INTEGER, CONTRAP CHAR(8), PRIMARY KEY (CODIGO))");
            // PAGOSG links each payment to at most one group, since PAGO is its key.
            st.executeUpdate("CREATE TABLE PAGOSG (PAGO INTEGER NOT NULL, GRUPO INTEGER, PRIMARY KEY (PAGO), UNIQUE (GRUPO, PAGO))");
            st.executeUpdate("CREATE TABLE PAGOSTAL (PAGO INTEGER NOT NULL, TIPO CHAR(1), BANCO INTEGER, SERIE CHAR(4), NUMERO INTEGER, PRIMARY KEY (PAGO))");
            st.executeUpdate("CREATE TABLE PAGOSORDEN (ORDEN INTEGER NOT NULL, PAGO INTEGER NOT NULL, PRIMARY KEY (ORDEN, PAGO))");

            // The group's entry, written as a payment order writes it.
            AccountingLedger ledger = new AccountingLedger();
            ledger.setConnection(c);
            XDate date = new XDate(20240210);
            // newEntry gives the entry number. Each writePaymentLines call takes the line number
            // to start at and returns the one the next call should use, so the second payment and
            // the bank line follow on from the first.
            int entry = ledger.newEntry(date);
            int line = ledger.writePaymentLines(1, entry, 1, date, "40000001", 5, "F-1", "57200001", new BigDecimal("100"), null);
            line = ledger.writePaymentLines(2, entry, line, date, "40000002", 5, "F-2", "57200001", new BigDecimal("40"), null);
            // The bank counterpart line carries the group total, 100 + 40 = 140; the check below
            // confirms it lands in HABER2 of account 57200001.
            ledger.writeLine(entry, line, date, "57200001", 5, null, null, false, new BigDecimal("140"), null);
            ledger.close();
            // GPAGOS ties group 1 to this entry, to concept 5 and to the counterpart account, and
            // PAGOSG puts both payments in group 1, so the reverter can reach the entry from
            // payment 1.
            st.executeUpdate("INSERT INTO GPAGOS (CODIGO, ASIENTO, CONCEP, CONTRAP) VALUES (1, " + entry + ", 5, '57200001')");
            st.executeUpdate("INSERT INTO PAGOSG (PAGO, GRUPO) VALUES (1, 1)");
            st.executeUpdate("INSERT INTO PAGOSG (PAGO, GRUPO) VALUES (2, 1)");
            // Before the reversal the bank holds the full 140 credit, so the later value of 40
            // shows that the entry was rewritten.
            assertEquals(0, new BigDecimal("140").compareTo(JournalPostingTest.sum(c, "HABER2", "57200001")));

            PaymentReverter reverter = new PaymentReverter();
            reverter.setConnection(c);
            // Only payment 1 is reversed; payment 2 stays paid and stays in the group.
            reverter.execute(XArray.valueOf(1));

            try (ResultSet rs = st.executeQuery("SELECT SITUACION, FECHAPAG FROM PAGOS WHERE CODIGO=1")) {
                rs.next();
                assertEquals("0", rs.getString(1));
                assertNull(rs.getObject(2));
            }
            try (ResultSet rs = st.executeQuery("SELECT PAGOSPDT FROM PROVEEDORES WHERE CODIGO=1")) {
                rs.next();
                // The supplier started at 0 pending, so 100 means the reversed amount was added
                // back.
                assertEquals(0, new BigDecimal("100").compareTo(rs.getBigDecimal(1)));
            }
            // Only the second payment stays in the entry.
            assertEquals(0, JournalPostingTest.sum(c, "DEBE2", "40000001").signum());
            assertEquals(0, new BigDecimal("40").compareTo(JournalPostingTest.sum(c, "DEBE2", "40000002")));
            // The bank credit falls from 140 to 40, the amount of the payment left in the group.
            assertEquals(0, new BigDecimal("40").compareTo(JournalPostingTest.sum(c, "HABER2", "57200001")));
            // The entry header's debit and credit totals must match the remaining lines, 40 on
            // each side.
            try (ResultSet rs = st.executeQuery("SELECT DEBE, HABER FROM ASIENTOS WHERE CODIGO=" + entry)) {
                rs.next();
                assertEquals(0, new BigDecimal("40").compareTo(rs.getBigDecimal(1)));
                assertEquals(0, new BigDecimal("40").compareTo(rs.getBigDecimal(2)));
            }
        }
    }
}
