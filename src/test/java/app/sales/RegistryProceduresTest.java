/*
 * Runs four pieces of the sales code against throwaway TestServer databases: the QUERYX and
 * DISK_USAGE procedures, the DocumentStore helper and the WEB_STOCK table procedure. The procedure
 * tests bind a name to a class in XDriver before connecting, create only the tables the code
 * reads, and compare both what it returns and what it leaves in the tables. DISK_USAGE and
 * DocumentStore work under the folder named by the security.home system property. Their tests
 * point it at a fresh temporary directory before connecting and clear it in a finally block.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;
import lib.util.XArray;

/**
 * The procedures of ProcedureRegistry.registerAll as their callers run them over loopback: QUERYX as
 * VatSendDialog marks the tax records to send, and DISK_USAGE as DiskUsagePanel reads it.
 */
class RegistryProceduresTest {

    @Test
    void queryxUpdatesEachSelectedRowWithTheFixedValue() throws Exception {
        XDriver.addProcedure("QUERYX", ExtendedQuery.class);
        try (Connection c = new EngineConnection(TestServer.url("QUERYX"), "DBA", "SQL"); Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE IVAREP (ANYO INTEGER NOT NULL, SERIE CHAR(2) NOT NULL, NUMERO INTEGER NOT NULL,"
                    + " TRIBPDTENV BIT NOT NULL, PRIMARY KEY (ANYO,SERIE,NUMERO))");
            // Three unsent records, all FALSE: two of series A and one of series B.
            st.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,TRIBPDTENV) VALUES (2026,'A',1,FALSE)");
            st.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,TRIBPDTENV) VALUES (2026,'A',2,FALSE)");
            st.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,TRIBPDTENV) VALUES (2026,'B',1,FALSE)");
            // Values for the SELECT's two markers in order, TRIBPDTENV=false and SERIE='A', which
            // pick A1 and A2 only.
            XArray p = new XArray();
            p.add(false);
            p.add("A");
            try (PreparedStatement ps = c.prepareStatement("CALL QUERYX (?,?,?,?)")) {
                ps.setObject(1, "UPDATE IVAREP SET TRIBPDTENV=? WHERE ANYO=? AND SERIE=? AND NUMERO=?");
                // Pins UPDATE marker 1 to true; the test expects the other three markers to take
                // ANYO, SERIE and NUMERO from each selected row.
                ps.setObject(2, Arrays.asList(1, true));
                ps.setObject(3, "SELECT ANYO,SERIE,NUMERO FROM IVAREP WHERE TRIBPDTENV=? AND SERIE=?");
                ps.setObject(4, p);
                // The procedure returns one row per update, its first column counting 1, 2 and so
                // on, which the loop checks against its own counter.
                int updated = 0;
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) assertEquals(++updated, rs.getInt(1));
                }
                // Two rows, one for each record of series A.
                assertEquals(2, updated);
            }
            try (ResultSet rs = st.executeQuery("SELECT SERIE,NUMERO,TRIBPDTENV FROM IVAREP ORDER BY SERIE,NUMERO")) {
                // Ordered by series and number: A1 and A2 are now true, and B1 keeps false.
                for (boolean expected : new boolean[] { true, true, false }) {
                    assertTrue(rs.next());
                    assertEquals(expected, rs.getBoolean(3), rs.getString(1) + rs.getInt(2));
                }
                assertFalse(rs.next());
            }
        }
    }

    @Test
    void diskUsageGivesTheGigabytesOfEachFolder() throws Exception {
        XDriver.addProcedure("DISK_USAGE", DiskUsageQuery.class);
        // A fresh home containing files/1/EMPRESA, where the FILES total is expected to find the
        // document.
        java.nio.file.Path home = java.nio.file.Files.createTempDirectory("bd4-home");
        java.nio.file.Files.createDirectories(home.resolve("files/1/EMPRESA"));
        // A sparse file: its length counts, no disk is written.
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(home.resolve("files/1/EMPRESA/doc.pdf").toFile(), "rw")) {
            // 3 shifted left by 29 is 1,610,612,736 bytes, which is 1.5 times 2 to the 30th, so
            // FILES reads 1.50 when a gigabyte counts 1,073,741,824 bytes.
            f.setLength(3L << 29);
        }
        String url = TestServer.url("DISCO");
        // Set before the connection and the CALL, so DISK_USAGE measures this temporary home.
        System.setProperty("security.home", home.toString());
        try (Connection c = new EngineConnection(url, "DBA", "SQL"); Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("CALL DISK_USAGE")) {
            assertTrue(rs.next());
            assertEquals(new java.math.BigDecimal("1.50"), rs.getBigDecimal("FILES"));
            // No backup folder is created here, so BACKUP is zero; HOME only needs to be
            // non-negative.
            assertEquals(0, rs.getBigDecimal("BACKUP").signum());
            assertTrue(rs.getBigDecimal("HOME").signum() >= 0);
        } finally {
            // Cleared even when an assertion fails, so later tests do not run against this home.
            System.clearProperty("security.home");
            java.nio.file.Files.delete(home.resolve("files/1/EMPRESA/doc.pdf"));
        }
    }

    @Test
    void documentsAreStoredFoundAndDeletedWithTheirFiles() throws Exception {
        java.nio.file.Path home = java.nio.file.Files.createTempDirectory("bd4-docs");
        String url = TestServer.url("DOCUMENTOS");
        System.setProperty("security.home", home.toString());
        try (Connection c = new EngineConnection(url, "DBA", "SQL"); Statement st = c.createStatement()) {
            // FILES names each stored file by its code; DOCVENPEDIDOS links an order's key to a
            // file code through FILE.
            st.executeUpdate("CREATE TABLE FILES (CODE INTEGER NOT NULL, NAME CHAR(60) NOT NULL, PRIMARY KEY (CODE))");
            st.executeUpdate("CREATE TABLE DOCVENPEDIDOS (ANYO INTEGER NOT NULL, SERIE CHAR(2) NOT NULL, NUMERO INTEGER NOT NULL,"
                    + " NOMBRE CHAR(60), FECHA DATE, FILE INTEGER NOT NULL, PRIMARY KEY (ANYO,SERIE,NUMERO,FILE))");
            DocumentStore store = new DocumentStore();
            store.setConnection(c);
            // Names the link table and its file-code column for the store, find and deleteAll
            // calls below.
            store.setTable("DOCVENPEDIDOS", "FILE");
            for (String name : new String[] { "a.pdf", "b.pdf" }) {
                lib.util.XMap key = new lib.util.XMap();
                key.put("ANYO", 2026);
                key.put("SERIE", "W");
                // a.pdf goes to order W 7 and b.pdf to W 8; each file's content is the bytes of
                // its own name.
                key.put("NUMERO", name.equals("a.pdf") ? 7 : 8);
                key.put("NOMBRE", name);
                byte[] data = name.getBytes();
                store.store(key, name, data.length, new java.io.ByteArrayInputStream(data));
            }
            // Files land under security.home in files, then a folder with the name given to
            // TestServer.url, one file per code; b.pdf's file is code 2 because it was stored
            // second.
            java.nio.file.Path folder = home.resolve("files").resolve("DOCUMENTOS");
            assertEquals("b.pdf", new String(java.nio.file.Files.readAllBytes(folder.resolve("2"))));
            // find is given VENPEDIDOS, the table name without its DOC prefix, and the key of
            // order W 7; only code 1, the file of a.pdf, matches.
            java.util.List found = store.find("VENPEDIDOS", "ANYO,SERIE,NUMERO", new Object[] { 2026, "W", 7 });
            assertEquals(Arrays.asList(1), found);
            // Removes file 1 from disk and its link, while b.pdf's file and link stay, as the join
            // below confirms.
            store.deleteAll(found);
            assertFalse(java.nio.file.Files.exists(folder.resolve("1")));
            assertTrue(java.nio.file.Files.exists(folder.resolve("2")));
            try (ResultSet rs = st.executeQuery("SELECT NUMERO,F.NAME FROM DOCVENPEDIDOS,FILES F WHERE FILE=F.CODE")) {
                assertTrue(rs.next());
                assertEquals(8, rs.getInt(1));
                assertFalse(rs.next());
            }
            // No DOCARTICULOS table exists here, and find returns an empty list.
            assertTrue(store.find("ARTICULOS", "CODIGO", new Object[] { "X" }).isEmpty());
        } finally {
            System.clearProperty("security.home");
        }
    }

    @Test
    void webStockJoinsTheOrderLinesAsOrderLineReaderReadsThem() throws Exception {
        XDriver.addProcedure("WEB_STOCK", WebStock.class);
        try (Connection c = new EngineConnection(TestServer.url("WEBSTOCK"), "DBA", "SQL"); Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE ARTICALM (ARTICULO CHAR(10) NOT NULL, ALMACEN INTEGER NOT NULL, STOCKUNI DECIMAL(2),"
                    + " PRIMARY KEY (ARTICULO,ALMACEN))");
            st.executeUpdate("CREATE TABLE VENPEDLIN (NUMERO INTEGER NOT NULL, LINEA INTEGER NOT NULL, ARTICULO CHAR(10),"
                    + " PRIMARY KEY (NUMERO,LINEA))");
            // A has 3 units in warehouse 1; B has none in warehouse 1 and 4 in warehouse 2.
            st.executeUpdate("INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI) VALUES ('A',1,3)");
            st.executeUpdate("INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI) VALUES ('B',1,0)");
            st.executeUpdate("INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI) VALUES ('B',2,4)");
            st.executeUpdate("INSERT INTO VENPEDLIN (NUMERO,LINEA,ARTICULO) VALUES (5,1,'A')");
            st.executeUpdate("INSERT INTO VENPEDLIN (NUMERO,LINEA,ARTICULO) VALUES (5,2,'B')");
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT ARTICULO,S.STOCK FROM VENPEDLIN,WEB_STOCK (ARTICULO,?) S ORDER BY NUMERO,LINEA INDEX NUMERO=?")) {
                // Marker 2 is the order number in the INDEX clause, order 5; marker 1 is the
                // warehouse that WEB_STOCK receives with each line's ARTICULO.
                ps.setObject(2, 5);
                // With warehouse 1, A has stock and B does not; with null, B's 4 units in
                // warehouse 2 count, so both lines report stock.
                for (Integer warehouse : new Integer[] { 1, null }) {
                    ps.setObject(1, warehouse);
                    try (ResultSet rs = ps.executeQuery()) {
                        assertTrue(rs.next());
                        assertTrue(rs.getBoolean(2));
                        assertTrue(rs.next());
                        assertEquals(warehouse == null, rs.getBoolean(2));
                    }
                }
            }
        }
    }
}
