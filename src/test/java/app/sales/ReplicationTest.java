/*
 * Replicates a server database to a copy folder and checks that the copy opens with the server's
 * final rows. A local replica receiver listens on a port, and security.home and security.sync are
 * pointed at the data folder and at that port. A table is then written and its rows changed after
 * the database leaves exclusive mode. The test waits for the copy's WAL.dat to stop growing,
 * restores both properties, and opens the copy.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import stubs.ReplicaStandIn;

/**
 * Replication of a server's database (SyncSession, PageWriter, FileSync) to the receiving stand-in,
 * whose copy the program then opens.
 */
class ReplicationTest {

    @Test
    void aDatabaseChangedOnTheServerIsTheSameInTheCopy() throws Exception {
        String url = TestServer.url("REPLICADA");
        // The previous value is kept so finally can restore it, or clear the property when it was
        // unset.
        String home = System.getProperty("security.home");
        // FileSync copies the databases of the base folder.
        System.setProperty("security.home", TestServer.DATA);
        File copy = new File(TestServer.DATA, "COPIAS/REPLICADA");
        try (ReplicaStandIn replica = new ReplicaStandIn(copy.getParentFile(), 0);
                Connection c = new EngineConnection(url, "DBA", "SQL");
                Statement s = c.createStatement()) {
            // The sync address is built from the port the receiver reports, and must be set before
            // SET SHARED MODE triggers the first copy.
            System.setProperty("security.sync", "127.0.0.1:" + replica.port());
            s.executeUpdate("CREATE TABLE ARTICULOS (CODIGO CHAR(10) NOT NULL,NOMBRE CHAR(40),PRIMARY KEY (CODIGO))");
            s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE) VALUES ('A1','Tornillo')");
            // Leaving exclusive mode sends the first full copy.
            s.executeUpdate("SET SHARED MODE");
            s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE) VALUES ('A2','Tuerca')");
            s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE) VALUES ('A3','Arandela')");
            // The update after the inserts means the copy must show 'Tuerca M6', not 'Tuerca', so
            // it has to reflect changes as well as new rows.
            s.executeUpdate("UPDATE ARTICULOS SET NOMBRE='Tuerca M6' WHERE CODIGO='A2'");
            File wal = new File(copy, "WAL.dat");
            // Waits until WAL.dat is non-empty and has the same length on two reads 500 ms apart,
            // giving up after 60 tries, about 30 seconds.
            for (long seen = -1, i = 0; i < 60 && (wal.length() == 0 || seen != wal.length()); i++) {
                seen = wal.length();
                Thread.sleep(500);
            }
        } finally {
            System.clearProperty("security.sync");
            if (home == null) System.clearProperty("security.home");
            else System.setProperty("security.home", home);
        }
        // The copy is opened only after the server connection and the receiver are closed and the
        // properties restored.
        try (Connection c = new EngineConnection(TestServer.url("COPIAS/REPLICADA"), "DBA", "SQL")) {
            assertEquals(List.of("A1,Tornillo", "A2,Tuerca M6", "A3,Arandela"),
                    TestServer.rows(c, "SELECT CODIGO,NOMBRE FROM ARTICULOS ORDER BY CODIGO"));
        }
    }
}
