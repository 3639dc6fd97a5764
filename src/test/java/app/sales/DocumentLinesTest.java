/*
 * Drives the adjustment-line, adjustment-header, stock-entry and collection editors through their
 * execute calls against an embedded database built once in openDatabase, then reads the tables
 * back with plain SQL to check the stock and pending-amount bookkeeping. All tests share one
 * static connection and the seeded rows: TORNILLO starts at 100 units and 10 boxes in warehouse 1,
 * and client 5 starts with nothing pending. Each editor call is an XArray whose first element
 * names the operation (INSERT, UPDATE, DELETE), followed by the key and/or the new column values.
 * After an insert, nextRow is read for the key the editor assigned. Rows written by one test stay
 * visible to the others, so the tests keep to different warehouses where their counts must not
 * overlap.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bd4.jdbc.LDriver;
import bd4.jdbc.SQLRow;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * Document lines written through their FRM_ editors on an embedded database: each line added,
 * changed or deleted keeps the stock and the document totals in step.
 */
class DocumentLinesTest {
    /**
     * Opened once before all tests and closed after them, so data written by one test remains in
     * place for the next.
     */
    private static Connection db;
    /**
     * The date of every line built by line(), so the inserts, the update key and the header delete
     * all address the same adjustment.
     */
    private static final XDate DAY = XDate.get("2026-03-02");

    @BeforeAll
    static void openDatabase() throws Exception {
        // The connection is opened only after security.data names this new temporary folder and
        // the DOCTEST/wal folder exists inside it.
        File data = Files.createTempDirectory("bd4docs").toFile();
        System.setProperty("security.data", data.getPath());
        new File(data, "DOCTEST/wal").mkdirs();
        // Both driver classes are loaded before getConnection, because DriverManager only finds
        // drivers that have already registered for the jdbc:bd4 URL.
        new LDriver();
        Class.forName("bd4.jdbc.XDriver");
        db = DriverManager.getConnection("jdbc:bd4://DOCTEST", "DBA", "SQL");
        try (Statement s = db.createStatement()) {
            // One stock row per article and warehouse, keeping units with three decimals and whole
            // boxes.
            s.executeUpdate("CREATE TABLE ARTICALM (ARTICULO CHAR(15) NOT NULL,ALMACEN INTEGER NOT NULL,STOCKUNI DECIMAL(3) NOT NULL,"
                    + "STOCKCAJ INTEGER NOT NULL,PRIMARY KEY (ARTICULO,ALMACEN))");
            // The same stock kept per serial as well, keyed by article, serial and warehouse.
            s.executeUpdate("CREATE TABLE ARTSERALM (ARTICULO CHAR(15) NOT NULL,SERIE CHAR(20) NOT NULL,ALMACEN INTEGER NOT NULL,"
                    + "STOCKUNI DECIMAL(3) NOT NULL,STOCKCAJ INTEGER NOT NULL,CEROUNI BIT,PRIMARY KEY (ARTICULO,SERIE,ALMACEN))");
            s.executeUpdate("CREATE TABLE AJUSTES (ALMACEN INTEGER NOT NULL,FECHA DATE NOT NULL,PRIMARY KEY (ALMACEN,FECHA))");
            // Lines carry the header's warehouse and date plus LINEA, so line numbers restart for
            // each header key.
            s.executeUpdate("CREATE TABLE AJUSLIN (ALMACEN INTEGER NOT NULL,FECHA DATE NOT NULL,LINEA INTEGER NOT NULL,"
                    + "ARTICULO CHAR(15),ARTSERIE CHAR(20),TIPO INTEGER,UNIDADES DECIMAL(3) NOT NULL,CAJAS INTEGER NOT NULL,OBSERV CHAR(40),"
                    + "PRIMARY KEY (ALMACEN,FECHA,LINEA))");
            // The only seeded stock row; TUERCA and ARANDELA have none until an editor creates
            // them.
            s.executeUpdate("INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI,STOCKCAJ) VALUES ('TORNILLO',1,100,10)");
            s.executeUpdate("CREATE TABLE CLIENTES (CODIGO INTEGER NOT NULL,PAGOSPDT DECIMAL(2) NOT NULL,PRIMARY KEY (CODIGO))");
            // GRUPO refers back to COBROS itself, so one collection can point at another.
            s.executeUpdate("CREATE TABLE COBROS (CODIGO INTEGER NOT NULL,CLIENTE INTEGER NOT NULL,SITUACION CHAR(1) NOT NULL,"
                    + "IMPORTE DECIMAL(2) NOT NULL,CAMBIO DECIMAL(6) NOT NULL,GRUPO INTEGER,FECHAPAG DATE,OBSERV CHAR(40),PRIMARY KEY (CODIGO),FOREIGN KEY (GRUPO) REFERENCES COBROS)");
            s.executeUpdate("CREATE TABLE COBROSIVA (COBRO INTEGER NOT NULL,PRIMARY KEY (COBRO))");
            // Client 5 starts with a pending amount of 0, the base for the sums in the collections
            // test.
            s.executeUpdate("INSERT INTO CLIENTES (CODIGO,PAGOSPDT) VALUES (5,0)");
        }
    }

    @AfterAll
    static void close() throws SQLException {
        db.close();
    }

    /**
     * Builds the column map of one adjustment line, always for warehouse 1 on DAY. Units are a
     * BigDecimal to match the DECIMAL(3) column, and boxes are an int. LINEA is not set, so the
     * editor numbers the line.
     */
    private static XMap line(String article, String serial, int units, int boxes) {
        XMap m = new XMap();
        m.put("ALMACEN", 1);
        m.put("FECHA", DAY);
        m.put("ARTICULO", article);
        m.put("ARTSERIE", serial);
        m.put("UNIDADES", new BigDecimal(units));
        m.put("CAJAS", boxes);
        return m;
    }

    /**
     * Formats the first matching row as units/boxes with trailing zeros stripped, so 105.000 and
     * 11 read as "105/11". It returns "none" when no row matches.
     */
    private static String stock(String table, String where) throws SQLException {
        try (PreparedStatement p = db.prepareStatement("SELECT STOCKUNI,STOCKCAJ FROM " + table + " WHERE " + where);
             ResultSet r = p.executeQuery()) {
            return r.next() ? r.getBigDecimal(1).stripTrailingZeros().toPlainString() + "/" + r.getInt(2) : "none";
        }
    }

    /**
     * Counts the rows by stepping through the result, since only how many match is checked.
     */
    private static int count(String sql) throws SQLException {
        try (Statement s = db.createStatement(); ResultSet r = s.executeQuery(sql)) {
            int n = 0;
            while (r.next()) n++;
            return n;
        }
    }

    @Test
    void adjustmentLinesMoveStockAndTheHeaderDeleteTakesThemBack() throws SQLException {
        AdjustmentLines lines = new AdjustmentLines();
        lines.setConnection(db);
        // Adding 5 units and 1 box to the seeded 100/10 gives the 105/11 checked below.
        lines.execute(XArray.valueOf("INSERT", line("TORNILLO", null, 5, 1)));
        SQLRow result = lines.nextRow();
        // The line is numbered within its warehouse and date, and the result carries its key.
        assertEquals(1, result.getInteger("LINEA"));
        assertEquals("105/11", stock("ARTICALM", "ARTICULO='TORNILLO' AND ALMACEN=1"));
        // A second line on the same warehouse and date gets number 2, for an article that has no
        // stock row yet.
        lines.execute(XArray.valueOf("INSERT", line("TUERCA", "L1", 7, 0)));
        assertEquals(2, lines.nextRow().getInteger("LINEA"));
        // Missing stock rows are created, for the article and for its serial.
        assertEquals("7/0", stock("ARTICALM", "ARTICULO='TUERCA'"));
        assertEquals("7/0", stock("ARTSERALM", "ARTICULO='TUERCA' AND SERIE='L1'"));

        // An update takes the old line off and puts the new one in.
        XMap changed = line("TORNILLO", null, 2, 0);
        lines.execute(XArray.valueOf("UPDATE", XArray.valueOf(1, DAY, 1), changed));
        assertEquals("102/10", stock("ARTICALM", "ARTICULO='TORNILLO' AND ALMACEN=1"));

        // Deleting the adjustment header deletes its lines, taking their stock back.
        try (PreparedStatement p = db.prepareStatement("INSERT INTO AJUSTES (ALMACEN,FECHA) VALUES (1,?)")) {
            p.setObject(1, DAY);
            p.executeUpdate();
        }
        // The header row was inserted by hand above, because the lines were added without one. Its
        // DELETE by (1, DAY) must undo both lines: TORNILLO goes from 102/10 minus 2/0 back to
        // 100/10, and the L1 serial goes from 7/0 to 0/0. The stock rows themselves stay, now
        // holding zero.
        AdjustmentForm header = new AdjustmentForm();
        header.setConnection(db);
        header.execute(XArray.valueOf("DELETE", XArray.valueOf(1, DAY)));
        assertEquals("100/10", stock("ARTICALM", "ARTICULO='TORNILLO' AND ALMACEN=1"));
        assertEquals("0/0", stock("ARTSERALM", "ARTICULO='TUERCA' AND SERIE='L1'"));
        // Both counts cover every row of warehouse 1, not only those on DAY.
        assertEquals(0, count("SELECT LINEA FROM AJUSLIN WHERE ALMACEN=1"));
        assertEquals(0, count("SELECT ALMACEN FROM AJUSTES WHERE ALMACEN=1"));
        header.close();
        lines.close();
    }

    @Test
    void importedAdjustmentsMakeTheirHeaderOnceAndMoveStock() throws SQLException {
        // Warehouse 2 is used by no other test, so the counts below see only this call's rows.
        XDate day = XDate.get("2026-04-01");
        StockEntryWriter writer = new StockEntryWriter();
        writer.setConnection(db);
        // One call carries a batch of rows: warehouse, date, article, serial, a value 1, boxes,
        // units and an optional remark. Both rows share a warehouse and date, so they must end
        // under a single AJUSTES header. The units 20 and −4 add to 16 and the boxes 2 and 0 to 2
        // in ARTICALM. Only the L7 row reaches ARTSERALM, and negative stock is stored as is.
        writer.execute(XArray.valueOf(XArray.valueOf(
                XArray.valueOf(2, day, "ARANDELA", null, 1, 2, new BigDecimal(20), "recuento"),
                XArray.valueOf(2, day, "ARANDELA", "L7", 1, 0, new BigDecimal(-4)))));
        writer.close();
        assertEquals(1, count("SELECT ALMACEN FROM AJUSTES WHERE ALMACEN=2"));
        assertEquals(2, count("SELECT LINEA FROM AJUSLIN WHERE ALMACEN=2"));
        assertEquals("16/2", stock("ARTICALM", "ARTICULO='ARANDELA' AND ALMACEN=2"));
        assertEquals("-4/0", stock("ARTSERALM", "ARTICULO='ARANDELA' AND SERIE='L7'"));
    }

    /**
     * Builds a collection for client 5 with the given situation. The test inserts only situation
     * "0" successfully.
     */
    private static XMap collection(String situation, int amount) {
        XMap m = new XMap();
        m.put("CLIENTE", 5);
        m.put("SITUACION", situation);
        // With the scale of the columns, as the form sends the values it read.
        m.put("IMPORTE", new BigDecimal(amount).setScale(2));
        m.put("CAMBIO", BigDecimal.ONE.setScale(6));
        return m;
    }

    /**
     * Reads client 5's PAGOSPDT with trailing zeros stripped, so 130.00 reads "130".
     */
    private static String pending() throws SQLException {
        try (Statement s = db.createStatement(); ResultSet r = s.executeQuery("SELECT PAGOSPDT FROM CLIENTES WHERE CODIGO=5")) {
            r.next();
            return r.getBigDecimal(1).stripTrailingZeros().toPlainString();
        }
    }

    @Test
    void collectionsKeepTheClientsPendingAmount() throws SQLException {
        CollectionEditor collections = new CollectionEditor();
        collections.setConnection(db);
        // Each insert adds its amount to the client's pending total. The codes come out
        // consecutive, and 100 then 30 gives 130.
        collections.execute(XArray.valueOf("INSERT", collection("0", 100)));
        int code = collections.nextRow().getInteger("CODIGO");
        collections.execute(XArray.valueOf("INSERT", collection("0", 30)));
        assertEquals(code + 1, collections.nextRow().getInteger("CODIGO"));
        assertEquals("130", pending());
        // Only pending collections are entered.
        assertThrows(SQLException.class, () -> collections.execute(XArray.valueOf("INSERT", collection("1", 5))));

        // A new amount takes the old one off and puts the new one in.
        collections.execute(XArray.valueOf("UPDATE", XArray.valueOf(code), collection("0", 60)));
        // Replacing 100 with 60 takes 130 to 130 − 100 + 60 = 90. Deleting the 30 then leaves 60.
        assertEquals("90", pending());
        collections.execute(XArray.valueOf("DELETE", XArray.valueOf(code + 1)));
        assertEquals("60", pending());

        // Of a collection no longer pending only the remarks change.
        try (Statement s = db.createStatement()) {
            // The row is marked paid straight in the table, so the editor next meets a collection
            // that is no longer pending.
            s.executeUpdate("UPDATE COBROS SET SITUACION='1' WHERE CODIGO=" + code);
        }
        XMap paid = collection("1", 60);
        paid.put("OBSERV", "pagado");
        // With the amount still 60 and only OBSERV changed, the update passes. Changing IMPORTE to
        // 70, or deleting, must throw, and the pending total stays at 60.
        collections.execute(XArray.valueOf("UPDATE", XArray.valueOf(code), paid));
        paid.put("IMPORTE", new BigDecimal(70).setScale(2));
        assertThrows(SQLException.class, () -> collections.execute(XArray.valueOf("UPDATE", XArray.valueOf(code), paid)));
        assertThrows(SQLException.class, () -> collections.execute(XArray.valueOf("DELETE", XArray.valueOf(code))));
        assertEquals("60", pending());
        collections.close();
    }

    @Test
    void changingALineThatIsNotStoredFails() throws SQLException {
        // Warehouse 9 has no lines, so an UPDATE or DELETE by (9, DAY, 1) finds nothing stored and
        // must throw instead of moving stock.
        AdjustmentLines lines = new AdjustmentLines();
        lines.setConnection(db);
        assertThrows(SQLException.class,
                () -> lines.execute(XArray.valueOf("UPDATE", XArray.valueOf(9, DAY, 1), line("TORNILLO", null, 1, 0))));
        assertThrows(SQLException.class, () -> lines.execute(XArray.valueOf("DELETE", XArray.valueOf(9, DAY, 1))));
        lines.close();
    }
}
