package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.LDriver;

/** Faults found against the program's own SQL, run through the driver on an embedded database. */
class EngineFixesTest {
    private static Connection db;

    @BeforeAll
    static void openDatabase() throws Exception {
        File data = Files.createTempDirectory("bd4fix").toFile();
        System.setProperty("security.data", data.getPath());
        new File(data, "FIXTEST/wal").mkdirs();
        new LDriver();
        db = new EngineConnection("jdbc:bd4://FIXTEST", "DBA", "SQL");
        try (Statement s = db.createStatement()) {
            s.executeUpdate("CREATE TABLE CTOS (CONTRATO INTEGER NOT NULL,TIPO CHAR(1) NOT NULL,LINEA SMALLINT NOT NULL,"
                    + "PRECIO DECIMAL(2),PRIMARY KEY (CONTRATO,TIPO,LINEA))");
            s.executeUpdate("CREATE TABLE T (A INTEGER NOT NULL,B CHAR(5),PRIMARY KEY (A),UNIQUE (B))");
            s.executeUpdate("INSERT INTO T (A,B) VALUES (1,'x')");
        }
    }

    @AfterAll
    static void close() throws SQLException {
        db.close();
    }

    private static List<String> rows(String sql) throws SQLException {
        List<String> out = new ArrayList<>();
        try (Statement s = db.createStatement(); ResultSet r = s.executeQuery(sql)) {
            int n = r.getMetaData().getColumnCount();
            while (r.next()) {
                StringBuilder b = new StringBuilder();
                for (int i = 1; i <= n; i++) b.append(i > 1 ? "," : "").append(r.getObject(i));
                out.add(b.toString());
            }
        }
        return out;
    }

    /** INSERT ... INDEX numbers the last key column, and its update count is that number. */
    private static int insert(int contract, String type) throws SQLException {
        try (PreparedStatement p = db.prepareStatement("INSERT INTO CTOS (CONTRATO,TIPO,PRECIO) VALUES (?,?,?) INDEX (CONTRATO,TIPO,LINEA)")) {
            p.setObject(1, contract);
            p.setObject(2, type);
            p.setObject(3, new BigDecimal("60.00"));
            return p.executeUpdate();
        }
    }

    @Test
    void deleteConvertsKeysAndEmptiesTablesWithoutWhere() throws SQLException {
        db.setAutoCommit(false);
        assertEquals(1, insert(1, "A"));
        assertEquals(2, insert(1, "A"));
        insert(2, "B");
        try (PreparedStatement p = db.prepareStatement("DELETE FROM CTOS WHERE CONTRATO=? AND TIPO=? AND LINEA=?")) {
            // The client's String and Integer go into a CHAR(1) and a SMALLINT key.
            p.setObject(1, 1);
            p.setObject(2, "A");
            p.setObject(3, 2);
            assertEquals(1, p.executeUpdate());
        }
        try (Statement s = db.createStatement()) {
            // Columns that are no leading part of an index are refused with the engine's own message.
            assertThrows(SQLException.class, () -> s.executeUpdate("DELETE FROM CTOS WHERE PRECIO=60"));
            assertEquals(2, s.executeUpdate("DELETE FROM CTOS"));
        }
        assertEquals(List.of(), rows("SELECT CONTRATO FROM CTOS"));
        db.rollback();
        db.setAutoCommit(true);
    }

    @Test
    void alterAddInsertsColumnsAtTheirPosition() throws SQLException {
        try (Statement s = db.createStatement()) {
            // The upgrade steps run in auto-commit: an UPDATE, then ALTER and COMMENT on the same table.
            s.executeUpdate("UPDATE T SET B='y' WHERE A=1");
            s.executeUpdate("ALTER TABLE T (ADD 1 C INTEGER,ADD 9 D INTEGER)");
            s.executeUpdate("COMMENT ON T.C IS 'c'");
            // Rows keep their values by name, and the index on B still reads column B.
            assertEquals(List.of("1,null,y,null"), rows("SELECT * FROM T"));
            s.executeUpdate("INSERT INTO T (A,B,C) VALUES (2,'z',7)");
            assertEquals(List.of("2"), rows("SELECT A FROM T ORDER BY B INDEX B='z'"));
        }
    }

    @Test
    void addIndexOnATableWithAPrimaryKeyGetsOneCatalogRow() throws SQLException {
        try (Statement s = db.createStatement()) {
            // As the company-year scripts add their indexes (ALTER TABLE AJUSLIN ADD INDEX (TIPO,ARTICULO,FECHA)).
            s.executeUpdate("CREATE TABLE AJ (NUMERO INTEGER NOT NULL,TIPO CHAR(1),PRIMARY KEY (NUMERO))");
            s.executeUpdate("INSERT INTO AJ (NUMERO,TIPO) VALUES (1,'E')");
            s.executeUpdate("INSERT INTO AJ (NUMERO,TIPO) VALUES (2,'E')");
            s.executeUpdate("ALTER TABLE AJ ADD INDEX (TIPO)");
            assertEquals(List.of("PRIMARY KEY,true", "TIPO,false"), rows("SELECT NAME,ISUNIQUE FROM SYS.INDEXES WHERE TBNAME='AJ'"));
            assertEquals(List.of("1", "2"), rows("SELECT NUMERO FROM AJ ORDER BY TIPO INDEX TIPO='E'"));
        }
    }

    @Test
    void unknownColumnBehindAnAliasIsTheEngineError() {
        SQLException e = assertThrows(SQLException.class, () -> rows("SELECT X.NOEXISTE FROM T X"));
        assertEquals("No existe la columna 'NOEXISTE'.", e.getMessage().split("\n")[0]);
    }
}
