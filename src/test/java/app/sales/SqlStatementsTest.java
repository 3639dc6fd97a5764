/*
 * Runs the program's SQL dialect through the bd4 driver on an embedded database in a temporary
 * folder. openDatabase creates CLIENTES, PEDIDOS (which references it) and LINEAS (which cascades
 * from PEDIDOS), adds three clients and four orders, and commits once. Every test then works on
 * that shared state through the static connection. Autocommit is off, so the tests that update,
 * insert or delete rows end with rollback, and the next test starts from the same rows. rows
 * renders each result row as comma-joined values for the comparisons.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.LDriver;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import bd4.jdbc.XDriver;
import lib.util.XArray;

/**
 * The statement forms of the program's SQL, run through the driver on an embedded database.
 */
class SqlStatementsTest {
    /**
     * Shared by every test: opened in openDatabase with autocommit off and closed in close.
     */
    private static Connection db;

    /** A server procedure that returns its arguments, one row each. */
    public static class EchoProcedure extends bd4.jdbc.Procedure {
        /**
         * Built once and shared by every instance: one CHAR column named VALOR.
         */
        private static final SQLRowType TYPE = new SQLRowType();
        static {
            TYPE.add("VALOR", Types.CHAR);
        }
        /**
         * Each execute resets args and next, so an instance can run again; next counts the rows
         * already returned.
         */
        private XArray args;
        private int next;

        public EchoProcedure() {
            setRowType(TYPE);
        }

        @Override
        public void execute(XArray parameters) {
            this.args = parameters;
            this.next = 0;
        }

        @Override
        public SQLRow nextRow() {
            // Returning null ends the result, so with no arguments the result is empty.
            if (this.next == this.args.size()) return null;
            SQLRow row = createRow(getReturnType());
            // Each argument becomes text: -2 gives "-2" and FALSE gives "false", as the CALL test
            // expects.
            row.set(1, String.valueOf(this.args.get(this.next++)));
            return row;
        }
    }

    @BeforeAll
    static void openDatabase() throws Exception {
        // Each run gets a fresh data root. The database's folder and its wal subfolder must exist
        // before connecting.
        File data = Files.createTempDirectory("bd4sql").toFile();
        System.setProperty("security.data", data.getPath());
        new File(data, "SQLTEST/wal").mkdirs();
        new LDriver();
        db = new EngineConnection("jdbc:bd4://SQLTEST", "DBA", "SQL");
        // With autocommit off, only the commit at the end makes the setup rows lasting, and the
        // tests can roll back to them.
        db.setAutoCommit(false);
        try (Statement s = db.createStatement()) {
            s.executeUpdate("CREATE TABLE CLIENTES (CODIGO INTEGER NOT NULL,NOMBRE CHAR(40) NOT NULL,RIESGO DECIMAL(2),"
                    + "PRIMARY KEY (CODIGO),UNIQUE (NOMBRE))");
            // PEDIDOS.CLIENTE must name an existing client. Without CASCADE, a client that has
            // orders can't be renumbered or deleted, as the update and delete tests check.
            s.executeUpdate("CREATE TABLE PEDIDOS (NUMERO INTEGER NOT NULL,CLIENTE INTEGER NOT NULL,FECHA DATE,TOTAL DECIMAL(2) NOT NULL,"
                    + "PRIMARY KEY (NUMERO),FOREIGN KEY (CLIENTE) REFERENCES CLIENTES)");
            // Deleting an order also deletes its lines.
            s.executeUpdate("CREATE TABLE LINEAS (NUMERO INTEGER NOT NULL,LINEA INTEGER NOT NULL,IMPORTE DECIMAL(2) NOT NULL,"
                    + "PRIMARY KEY (NUMERO,LINEA),FOREIGN KEY (NUMERO) REFERENCES PEDIDOS ON DELETE CASCADE)");
        }
        insertClient(1, "ANA");
        insertClient(2, "LUIS");
        insertClient(3, "EVA");
        try (PreparedStatement p = db.prepareStatement("INSERT INTO PEDIDOS (NUMERO,CLIENTE,TOTAL) VALUES (?,?,?)")) {
            // Orders 1 and 2 belong to client 1, orders 3 and 4 to client 2, with totals 10, 20,
            // 30 and 40. Client 3 has no orders, which the outer join relies on.
            for (int i = 1; i <= 4; i++) {
                p.setObject(1, i);
                p.setObject(2, i <= 2 ? 1 : 2);
                p.setObject(3, new BigDecimal(i * 10));
                p.executeUpdate();
            }
        }
        db.commit();
    }

    @AfterAll
    static void close() throws SQLException {
        db.close();
    }

    private static void insertClient(int code, String name) throws SQLException {
        try (PreparedStatement p = db.prepareStatement("INSERT INTO CLIENTES (CODIGO,NOMBRE) VALUES (?,?)")) {
            p.setObject(1, code);
            p.setObject(2, name);
            assertEquals(1, p.executeUpdate());
        }
    }

    /**
     * Binds params from index 1 and joins each row's getObject values with commas, so null shows
     * as "null" and a DECIMAL(2) value as e.g. "30.00".
     */
    private static List<String> rows(String sql, Object... params) throws SQLException {
        List<String> out = new ArrayList<>();
        try (PreparedStatement p = db.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) p.setObject(i + 1, params[i]);
            try (ResultSet r = p.executeQuery()) {
                int n = r.getMetaData().getColumnCount();
                while (r.next()) {
                    StringBuilder b = new StringBuilder();
                    for (int i = 1; i <= n; i++) b.append(i > 1 ? "," : "").append(r.getObject(i));
                    out.add(b.toString());
                }
            }
        }
        return out;
    }

    @Test
    void selectWithConditionsOrderIndexAndJoins() throws SQLException {
        assertEquals(List.of("LUIS"), rows("SELECT NOMBRE FROM CLIENTES WHERE CODIGO=?", 2));
        // INDEX gives where the scan starts (>) and ends (<), both included, in the order of the scan.
        assertEquals(List.of("3,LUIS", "2,ANA", "1,ANA"),
                rows("SELECT NUMERO,C.NOMBRE FROM PEDIDOS,CLIENTES C WHERE CLIENTE=C.CODIGO ORDER BY NUMERO DESC INDEX NUMERO>?", 3));
        // The ascending scan runs from 2 up to 3, so it yields exactly those two orders.
        assertEquals(List.of("2", "3"), rows("SELECT NUMERO FROM PEDIDOS ORDER BY NUMERO INDEX NUMERO>?,NUMERO<?", 2, 3));
        // Without ORDER BY, INDEX reads the index its columns lead, once also where WHERE fixes them.
        assertEquals(List.of("3"), rows("SELECT CODIGO FROM CLIENTES INDEX NOMBRE=?", "EVA"));
        assertEquals(List.of("3"), rows("SELECT CODIGO FROM CLIENTES WHERE NOMBRE='EVA' INDEX NOMBRE=?", "EVA"));
        // NOT applies to CODIGO<3 alone. Only client 3 passes, and no name is X, so EVA is the
        // single row.
        assertEquals(List.of("3,EVA"), rows("SELECT CODIGO,NOMBRE FROM CLIENTES WHERE NOT CODIGO<3 OR NOMBRE='X'"));
        // An outer join keeps the client without orders.
        assertEquals(List.of("1,1", "1,2", "2,3", "2,4", "3,null"),
                rows("SELECT CODIGO,P.NUMERO FROM CLIENTES,PEDIDOS P WHERE CODIGO*=P.CLIENTE ORDER BY CODIGO"));
    }

    @Test
    void preparedStatementsRunAgainWithNewParameters() throws SQLException {
        // The three statements stay prepared across the loop. Each pass rebinds and re-executes
        // them, and COUNT stays 3 because updates don't change the number of rows.
        try (PreparedStatement p = db.prepareStatement("SELECT NOMBRE FROM CLIENTES WHERE CODIGO=?");
                PreparedStatement count = db.prepareStatement("SELECT COUNT FROM CLIENTES");
                PreparedStatement update = db.prepareStatement("UPDATE CLIENTES SET RIESGO=? WHERE CODIGO=?")) {
            for (int code = 1; code <= 3; code++) {
                p.setObject(1, code);
                try (ResultSet r = p.executeQuery()) {
                    assertTrue(r.next());
                    assertEquals(List.of("ANA", "LUIS", "EVA").get(code - 1), r.getString(1));
                }
                try (ResultSet r = count.executeQuery()) {
                    assertTrue(r.next());
                    assertEquals(3, r.getInt(1));
                }
                // RIESGO is set to the client's own code, which reads back as 1.00, 2.00 and 3.00.
                update.setObject(1, new BigDecimal(code));
                update.setObject(2, code);
                assertEquals(1, update.executeUpdate());
            }
        }
        assertEquals(List.of("1,1.00", "2,2.00", "3,3.00"), rows("SELECT CODIGO,RIESGO FROM CLIENTES"));
        // Undoes the RIESGO updates, so later tests see null, as savepointsAndLocks expects.
        db.rollback();
    }

    @Test
    void callRunsTheProcedureRegisteredUnderItsName() throws SQLException {
        // The name ECO now runs EchoProcedure: CALL passes the arguments to execute and reads rows
        // through nextRow.
        XDriver.addProcedure("ECO", EchoProcedure.class);
        // A bound parameter, a negative literal and a boolean each come back as their own row of
        // text.
        assertEquals(List.of("x", "-2", "false"), rows("CALL ECO (?,-2,FALSE)", "x"));
        // A name never registered can't be called.
        assertThrows(SQLException.class, () -> rows("CALL NO_EXISTE"));
        // A procedure in FROM is called for each row of the tables before it.
        assertEquals(List.of("1,ANA", "2,LUIS"), rows("SELECT CODIGO,E.VALOR FROM CLIENTES,ECO(NOMBRE) E WHERE CODIGO<3"));
    }

    @Test
    void aggregatesAndCount() throws SQLException {
        // Client 1 owns orders 1 and 2, so the sum is 10 + 20 = 30.00.
        assertEquals(List.of("30.00"), rows("SELECT SUM(TOTAL) FROM PEDIDOS WHERE CLIENTE=?", 1));
        assertEquals(List.of("3"), rows("SELECT COUNT FROM CLIENTES"));
        // Client 2 owns orders 3 and 4.
        assertEquals(List.of("2"), rows("SELECT COUNT FROM PEDIDOS WHERE CLIENTE=2"));
        // A COUNT after another column counts 0 when no row matches, as it does first.
        assertEquals(List.of("null,0"), rows("SELECT SUM(TOTAL),COUNT FROM PEDIDOS WHERE CLIENTE=?", 9));
    }

    @Test
    void updateKeepsIndexesAndForeignKeys() throws SQLException {
        try (Statement s = db.createStatement()) {
            // Client 2's orders 3 and 4 go from 30 and 40 to 35 and 45.
            assertEquals(2, s.executeUpdate("UPDATE PEDIDOS SET TOTAL=TOTAL+5 WHERE CLIENTE=2"));
            assertEquals(List.of("35.00", "45.00"), rows("SELECT TOTAL FROM PEDIDOS WHERE CLIENTE=2"));
            // The unique index on NOMBRE follows the change.
            s.executeUpdate("UPDATE CLIENTES SET NOMBRE='EVA2' WHERE CODIGO=3");
            assertEquals(List.of("3"), rows("SELECT CODIGO FROM CLIENTES ORDER BY NOMBRE INDEX NOMBRE=?", "EVA2"));
            // No client 9 exists, so the foreign key refuses the change.
            assertThrows(SQLException.class, () -> s.executeUpdate("UPDATE PEDIDOS SET CLIENTE=9 WHERE NUMERO=1"));
            // A referenced key changes only with CASCADE, which carries the references along.
            assertThrows(SQLException.class, () -> s.executeUpdate("UPDATE CLIENTES SET CODIGO=7 WHERE CODIGO=1"));
            // Client 1 becomes 7, and its orders 1 and 2 follow.
            assertEquals(1, s.executeUpdate("UPDATE CASCADE CLIENTES SET CODIGO=7 WHERE CODIGO=1"));
            assertEquals(List.of("1", "2"), rows("SELECT NUMERO FROM PEDIDOS WHERE CLIENTE=7"));
        }
        // Undoes the totals, the renamed client and the renumbering, so later tests see the setup
        // rows.
        db.rollback();
    }

    @Test
    void insertNumbersByIndexAndDeleteCascades() throws SQLException {
        // LINEA is left out, and INDEX (NUMERO,LINEA) numbers each new line after the last one for
        // that NUMERO, giving 1, 2 and 3 for order 4.
        try (PreparedStatement p = db.prepareStatement("INSERT INTO LINEAS (NUMERO,IMPORTE) VALUES (?,?) INDEX (NUMERO,LINEA)")) {
            for (int i = 0; i < 3; i++) {
                p.setObject(1, 4);
                p.setObject(2, BigDecimal.ONE);
                p.executeUpdate();
            }
        }
        assertEquals(List.of("4,1", "4,2", "4,3"), rows("SELECT NUMERO,LINEA FROM LINEAS ORDER BY NUMERO,LINEA INDEX NUMERO=?", 4));
        try (Statement s = db.createStatement()) {
            // The count of 4 is the order plus its three cascaded lines.
            assertEquals(4, s.executeUpdate("DELETE FROM PEDIDOS WHERE NUMERO=4"));
            assertEquals(List.of(), rows("SELECT LINEA FROM LINEAS"));
            // Client 1 still has orders and the reference has no cascade, so the delete fails.
            assertThrows(SQLException.class, () -> s.executeUpdate("DELETE FROM CLIENTES WHERE CODIGO=1"));
        }
        // Brings back order 4 and leaves LINEAS empty again.
        db.rollback();
    }

    @Test
    void ddlAlterCommentAndViews() throws SQLException {
        try (Statement s = db.createStatement()) {
            s.executeUpdate("CREATE TABLE NOTAS (CODIGO INTEGER NOT NULL,PRIMARY KEY (CODIGO))");
            s.executeUpdate("ALTER TABLE NOTAS (ADD 1 TEXTO CHAR(10))");
            s.executeUpdate("COMMENT ON NOTAS.TEXTO IS 'Texto'");
            s.executeUpdate("INSERT INTO NOTAS (CODIGO,TEXTO) VALUES (1,'a')");
            assertEquals(List.of("1,a"), rows("SELECT * FROM NOTAS"));
            // Only orders 3 and 4, with totals 30 and 40, pass TOTAL>20.
            s.executeUpdate("CREATE VIEW GRANDES AS SELECT NUMERO,TOTAL FROM PEDIDOS WHERE TOTAL>20");
            assertEquals(List.of("3", "4"), rows("SELECT NUMERO FROM GRANDES"));
            s.executeUpdate("DROP VIEW GRANDES");
            s.executeUpdate("DROP TABLE NOTAS");
            // After DROP TABLE the name is unknown, so the select fails. The table and the view
            // are dropped here, and this test has no rollback.
            assertThrows(SQLException.class, () -> rows("SELECT * FROM NOTAS"));
        }
    }

    @Test
    void usersAndGrants() throws SQLException {
        try (Statement s = db.createStatement()) {
            s.executeUpdate("CREATE USER ANA,'clave' SET NAME='Ana',MAXCONN=2");
            s.executeUpdate("GRANT SELECT,UPDATE(NOMBRE) ON CLIENTES TO ANA");
            // A table grant row lists grantee, privilege letter, grantor and table. UPDATE(NOMBRE)
            // goes only to SYS.COLGRANTS, with the column added.
            assertEquals(List.of("ANA,S,DBA,CLIENTES"), rows("SELECT * FROM SYS.TABGRANTS"));
            assertEquals(List.of("ANA,U,DBA,CLIENTES,NOMBRE"), rows("SELECT * FROM SYS.COLGRANTS"));
            // Revoking SELECT removes the only table grant.
            s.executeUpdate("REVOKE SELECT ON CLIENTES FROM ANA");
            assertEquals(List.of(), rows("SELECT * FROM SYS.TABGRANTS"));
            // Dropping the user undoes the creation, since this test ends without rollback.
            s.executeUpdate("DROP USER ANA");
        }
    }

    @Test
    void savepointsAndLocks() throws SQLException {
        try (Statement s = db.createStatement()) {
            s.executeUpdate("LOCK TABLE CLIENTES IN EXCLUSIVE MODE");
            s.executeUpdate("UPDATE CLIENTES SET RIESGO=1 WHERE CODIGO=1");
            Savepoint sp = db.setSavepoint("S1");
            s.executeUpdate("UPDATE CLIENTES SET RIESGO=2 WHERE CODIGO=1");
            // Rolling back to S1 undoes only the second update, so RIESGO stays 1.00.
            db.rollback(sp);
            assertEquals(List.of("1.00"), rows("SELECT RIESGO FROM CLIENTES WHERE CODIGO=1"));
            // A full rollback also undoes the first update, back to the committed null.
            db.rollback();
            assertEquals(List.of("null"), rows("SELECT RIESGO FROM CLIENTES WHERE CODIGO=1"));
            s.executeUpdate("LOCK TABLE * IN SHARED MODE");
            // The commit ends this transaction, which has no data changes left after the rollback.
            db.commit();
        }
    }

    @Test
    void errorPaths() throws SQLException {
        try (Statement s = db.createStatement()) {
            assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM NOEXISTE"));
            assertThrows(SQLException.class, () -> s.executeQuery("SELECT NOEXISTE FROM CLIENTES"));
            // Code 1 already exists, so the primary key refuses the row.
            assertThrows(SQLException.class, () -> s.executeUpdate("INSERT INTO CLIENTES (CODIGO,NOMBRE) VALUES (1,'OTRO')"));
            // ANA is already taken, so UNIQUE (NOMBRE) refuses it.
            assertThrows(SQLException.class, () -> s.executeUpdate("INSERT INTO CLIENTES (CODIGO,NOMBRE) VALUES (8,'ANA')"));
            // Two columns are listed but only one value is given.
            assertThrows(SQLException.class, () -> s.executeUpdate("INSERT INTO CLIENTES (CODIGO,NOMBRE) VALUES (8)"));
            assertThrows(SQLException.class, () -> s.executeUpdate("SELEC * FROM CLIENTES"));
        }
        // Binding a second parameter to a statement with one placeholder fails.
        assertThrows(SQLException.class, () -> rows("SELECT NOMBRE FROM CLIENTES WHERE CODIGO=?", 1, 2));
        db.rollback();
        // After the rollback client 1 is still there, and none of the failed inserts left a client
        // 8.
        assertFalse(rows("SELECT NOMBRE FROM CLIENTES WHERE CODIGO=1").isEmpty());
        assertTrue(rows("SELECT NOMBRE FROM CLIENTES WHERE CODIGO=8").isEmpty());
    }
}
