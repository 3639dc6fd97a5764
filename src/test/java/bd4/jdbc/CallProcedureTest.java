/*
 * Runs a procedure class of the program through an engine connection on a temporary data folder.
 * The class is registered under the name QUERY, a table is created and filled with two rows, and
 * `CALL QUERY` with three parameters gives back only the row that its parameterised query selects.
 */
package bd4.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;


import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CallProcedureTest {

    @TempDir
    Path data;

    /** A procedure of the program, registered as ProcedureRegistry does, called from a client. */
    @Test
    void aClientCallsAProcedureByNameAndReadsItsRows() throws Exception {
        // The data root is set before any connection is opened, and the folder PRUEBA with its wal
        // subfolder has the name that the URL below gives as its database.
        System.setProperty("security.data", data.toString());
        data.resolve("PRUEBA/wal").toFile().mkdirs();
        new LDriver();
        // The name given here is the one that the `CALL QUERY (?,?,?)` statement uses below.
        XDriver.addProcedure("QUERY", app.sales.QueryCursor.class);
        try (Connection c = new EngineConnection("jdbc:bd4://PRUEBA", "DBA", "SQL")) {
            try (Statement s = c.createStatement()) {
                // PVP has scale 2, so the inserted 2 reads back as 2.00 in the assertion.
                s.executeUpdate("CREATE TABLE ARTICULOS (CODIGO INTEGER NOT NULL,NOMBRE CHAR(30),PVP DECIMAL(2),PRIMARY KEY (CODIGO))");
                s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,PVP) VALUES (1,'Uno',1.5)");
                s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,PVP) VALUES (2,'Dos',2)");
            }
            try (PreparedStatement p = c.prepareStatement("CALL QUERY (?,?,?)")) {
                // The parameters are a table name, a query text, and the value for that query's
                // single `?`. Binding 2 selects CODIGO 2 and nothing else, so a second `next` is
                // false.
                p.setObject(1, "ARTICULOS");
                p.setObject(2, "SELECT CODIGO,NOMBRE,PVP FROM ARTICULOS WHERE CODIGO=?");
                p.setObject(3, 2);
                ResultSet rs = p.executeQuery();
                assertTrue(rs.next());
                // NOMBRE is CHAR(30), so its value is trimmed before it is compared.
                assertEquals("2 Dos 2.00", rs.getObject(1) + " " + rs.getString("NOMBRE").trim() + " " + rs.getObject(3));
                assertFalse(rs.next());
            }
        }
    }
}
