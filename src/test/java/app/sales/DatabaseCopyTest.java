/*
 * Tests the COPY_DATABASE procedure, registered once for the class. The first test fills FUENTE,
 * creates an empty DESTINO and calls the copy. It then checks that both databases give the same
 * GET DATABASE SCRIPT and that DESTINO holds the same FAMILIAS rows. The second test creates a
 * plain user and expects that user's call to be refused with "Acceso denegado.". The script helper
 * reads the script of any database and checks that its first line creates FAMILIAS.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;

/**
 * CALL COPY_DATABASE, as the import of a database calls it: the schema (GET DATABASE SCRIPT) and
 * the rows of one database go into an empty one; only an administrator may run it.
 */
class DatabaseCopyTest {

    /**
     * BeforeAll runs once before either test, so both connections can resolve CALL COPY_DATABASE.
     */
    @BeforeAll
    static void registerProcedures() {
        // As ProcedureRegistry.registerAll, which DatabaseServer.main runs, registers it.
        XDriver.addProcedure("COPY_DATABASE", DatabaseCopy.class);
    }

    @Test
    void copiesSchemaAndRowsIntoAnEmptyDatabase() throws Exception {
        try (Connection c = new EngineConnection(TestServer.url("FUENTE"), "DBA", "SQL");
                Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE FAMILIAS (FAMILIA CHAR(4) NOT NULL, NOMBRE CHAR(30), PRIMARY KEY (FAMILIA))");
            st.executeUpdate("INSERT INTO FAMILIAS (FAMILIA, NOMBRE) VALUES ('F1', 'Bebidas')");
            st.executeUpdate("INSERT INTO FAMILIAS (FAMILIA, NOMBRE) VALUES ('F2', 'Frutas')");
            // The destination is created empty on the same connection before the call, since the
            // copy goes into an existing empty database.
            st.executeUpdate("CREATE DATABASE DESTINO");
            try (PreparedStatement ps = c.prepareStatement("CALL COPY_DATABASE (?,?)")) {
                ps.setObject(1, "FUENTE");
                ps.setObject(2, "DESTINO");
                ps.execute();
            }
        }
        // Equal scripts show the schema came across unchanged. The rows are checked separately
        // from DESTINO's own table.
        assertEquals(script("FUENTE"), script("DESTINO"));
        try (Connection c = new EngineConnection(TestServer.url("DESTINO"), "DBA", "SQL");
                Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT FAMILIA, NOMBRE FROM FAMILIAS ORDER BY FAMILIA")) {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                // CHAR(4) and CHAR(30) come back padded, so both values are trimmed before
                // joining, e.g. "F1 Bebidas".
                rows.add(rs.getString(1).trim() + " " + rs.getString(2).trim());
            }
            assertEquals(List.of("F1 Bebidas", "F2 Frutas"), rows);
        }
    }

    @Test
    void onlyAnAdministratorCopies() throws Exception {
        try (Connection c = new EngineConnection(TestServer.url("FUENTE2"), "DBA", "SQL");
                PreparedStatement ps = c.prepareStatement("CREATE USER LUIS,? SET NAME='Luis',MAXCONN=1")) {
            ps.setObject(1, "luis");
            ps.executeUpdate();
        }
        try (Connection c = new EngineConnection(TestServer.url("FUENTE2"), "LUIS", "luis");
                PreparedStatement ps = c.prepareStatement("CALL COPY_DATABASE (?,?)")) {
            ps.setObject(1, "FUENTE2");
            // OTRA was never created. The expected message prefix shows the call is refused on
            // access, not on a missing database.
            ps.setObject(2, "OTRA");
            SQLException refused = assertThrows(SQLException.class, ps::execute);
            assertTrue(refused.getMessage().startsWith("Acceso denegado."), refused.getMessage());
        }
    }

    /**
     * Returns every line of GET DATABASE SCRIPT for the named database, in the order the result
     * set gives them.
     */
    private static List<String> script(String database) throws Exception {
        List<String> lines = new ArrayList<>();
        try (Connection c = new EngineConnection(TestServer.url(database), "DBA", "SQL");
                Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("GET DATABASE SCRIPT")) {
            while (rs.next()) {
                lines.add(rs.getString(1));
            }
        }
        // Checking inside the helper makes both calls prove the script is not empty and starts
        // with the FAMILIAS table.
        assertTrue(lines.get(0).startsWith("CREATE TABLE FAMILIAS"), lines.toString());
        return lines;
    }
}
