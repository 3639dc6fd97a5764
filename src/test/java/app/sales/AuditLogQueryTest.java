/*
 * Runs the change audit procedure over a database whose WAL a CHECKPOINT has archived, once
 * directly and once as the printed report. Each test creates its own database from AUDITORIA,
 * writes changes, and checkpoints so the changes reach the archived files. The first test reads
 * the procedure's result set. In it, a row with TIPO opens a change and the rows after it, with
 * TIPO null, hold that change's columns. The second test renders the report to a PDF and reads
 * back its page text.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;
import lib.util.XMap;

/**
 * The audit of changes (CALL INF_WALQUERY) reads the archived WAL files of a database: one row per
 * insert, update or delete with its user, then one row per column.
 */
class AuditLogQueryTest {

    @BeforeAll
    static void registerProcedures() {
        // As ProcedureRegistry.registerAll, which DatabaseServer.main runs, registers it.
        XDriver.addProcedure("INF_WALQUERY", AuditLogQuery.class);
    }

    @Test
    void listsTheChangesOfTheArchivedWal() throws Exception {
        // Any existing database serves only to run CREATE DATABASE for the audited one.
        try (Connection c = new EngineConnection(TestServer.url("AUDITORIA"), "DBA", "SQL");
                Statement st = c.createStatement()) {
            // CREATE DATABASE gives the new database its wal folder, where checkpoints archive the WAL.
            st.executeUpdate("CREATE DATABASE AUDITADA");
        }
        try (Connection c = new EngineConnection(TestServer.url("AUDITADA"), "DBA", "SQL");
                Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE CAJAS (CAJA INTEGER NOT NULL, NOMBRE CHAR(20), PRIMARY KEY (CAJA))");
            st.executeUpdate("INSERT INTO CAJAS (CAJA, NOMBRE) VALUES (1, 'Tienda')");
            st.executeUpdate("INSERT INTO CAJAS (CAJA, NOMBRE) VALUES (2, 'Almacen')");
            st.executeUpdate("UPDATE CAJAS SET NOMBRE = 'Bar' WHERE CAJA = 1");
            st.executeUpdate("DELETE FROM CAJAS WHERE CAJA = 2");
            // Without the checkpoint the four changes would not yet be in the archived WAL that
            // the procedure reads.
            st.executeUpdate("CHECKPOINT");
        }
        List<String> changes = new ArrayList<>();
        try (Connection c = new EngineConnection(TestServer.url("AUDITADA"), "DBA", "SQL");
                PreparedStatement ps = c.prepareStatement("CALL INF_WALQUERY (?,?,?,?,?,?,?,?)")) {
            // The first four parameters stay null and the next three are TRUE, as the procedure is
            // called here.
            ps.setObject(1, null);
            ps.setObject(2, null);
            ps.setObject(3, null);
            ps.setObject(4, null);
            ps.setObject(5, Boolean.TRUE);
            ps.setObject(6, Boolean.TRUE);
            ps.setObject(7, Boolean.TRUE);
            // The filter maps a column name to a value as a string, so only changes to the row
            // whose CAJA is 1 are returned.
            XMap filter = new XMap();
            filter.put("CAJA", "1");
            ps.setObject(8, filter);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Only header rows carry TIPO; they count the changes in the order the result
                    // set gives them.
                    if (rs.getString("TIPO") != null) {
                        assertEquals("DBA", rs.getString("USUARIO").trim());
                        assertEquals("CAJAS", rs.getString("TABLA").trim());
                        changes.add(rs.getString("TIPO").trim());
                    } else if ("NOMBRE".equals(rs.getString("COLUMNA").trim()) && changes.size() == 2) {
                        assertEquals("Tienda", rs.getString("VALOR").trim());
                        assertEquals("Bar", rs.getString("NUEVO").trim());
                    } else if ("CAJA".equals(rs.getString("COLUMNA").trim())) {
                        assertEquals("1", rs.getString("VALOR").trim());
                        assertNull(rs.getString("NUEVO"));
                    }
                }
            }
        }
        // The filter on CAJA = 1 leaves out the row of CAJA 2 and its delete.
        assertEquals(List.of("Insert", "Update"), changes);
        // The checkpoint must have left at least one archived file in the database's wal folder.
        assertTrue(new java.io.File(TestServer.DATA, "AUDITADA/wal").list().length > 0);
    }

    @Test
    void theReportPrintsEachChangedValueWholeOnItsLine() throws Exception {
        try (Connection c = new EngineConnection(TestServer.url("AUDITORIA"), "DBA", "SQL");
                Statement st = c.createStatement()) {
            st.executeUpdate("CREATE DATABASE AUDITINF");
        }
        try (Connection c = new EngineConnection(TestServer.url("AUDITINF"), "DBA", "SQL")) {
            try (Statement st = c.createStatement()) {
                st.executeUpdate("CREATE TABLE CAJAS (CAJA INTEGER NOT NULL, NOMBRE CHAR(30), PRIMARY KEY (CAJA))");
                st.executeUpdate("INSERT INTO CAJAS (CAJA, NOMBRE) VALUES (1, 'Tienda del centro')");
                // The checkpoint archives the insert, so the report has one change to print.
                st.executeUpdate("CHECKPOINT");
            }
            // "Registro de transacción" (INF_WALQUERY) as its menu item opens it, with the options its window starts with.
            ReportJob report = (ReportJob) new ReleaseMenuCatalog().create("INF_WALQUERY", CompanyCreationTest.context(c, true));
            java.io.File file = java.io.File.createTempFile("wal", ".pdf");
            // The report is rendered with its window's parameters into the temporary file, and the
            // text of each page is returned.
            List<String> pages = CompanyCreationTest.pdfPages(report, report.getFrame().getParams(), c, file);
            file.delete();
            assertEquals(1, pages.size());
            // The whole 17-character value must appear on the single page; the page text is the
            // failure message.
            assertTrue(pages.get(0).contains("Tienda del centro"), pages.get(0));
        }
    }
}
