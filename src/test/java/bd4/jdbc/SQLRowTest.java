/*
 * Checks `SQLRow` against a five-column `SQLRowType`. Values set on a row are converted to their
 * column's type, `add` accumulates, and `setNulls` and `setDefaults` reset the row. Same-named
 * columns are copied from a `ResultSet`, a `SQLQuery`, another row or an `XMap`, and a qualified
 * column such as F.NOMBRE matches the bare label NOMBRE.
 */
package bd4.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Set;

import lib.util.XDate;
import lib.util.XMap;

import org.junit.jupiter.api.Test;

class SQLRowTest {

    /**
     * This type is shared by both tests and is only read after the static block fills it.
     */
    private static final SQLRowType type = new SQLRowType();
    static {
        type.add("CODIGO", Types.INTEGER);
        type.add("F.NOMBRE", Types.CHAR);
        // The third argument is the column's default, and IMPORTE is the only column given one, so
        // a new row starts with zero there.
        type.add("IMPORTE", Types.DECIMAL, BigDecimal.ZERO);
        type.add("PAGADO", Types.BIT);
        type.add("FECHA", Types.DATE);
    }

    @Test
    void valuesTakeTheColumnTypeAndAccumulate() {
        SQLRow row = new SQLRow(type);
        assertEquals(BigDecimal.ZERO, row.get("IMPORTE"), "a new row holds the defaults");
        // The integer 5 becomes a decimal, and adding 2.50 gives 7.50, which is read by its
        // 1-based index 3.
        row.set("IMPORTE", 5);
        row.add("IMPORTE", new BigDecimal("2.50"));
        assertEquals(new BigDecimal("7.50"), row.getBigDecimal(3));
        // Adding 1 twice to CODIGO gives 2.
        row.add("CODIGO", 1);
        row.add("CODIGO", 1);
        assertEquals(Integer.valueOf(2), row.get(1));
        // A BIT column turns 1 into `Boolean.TRUE`, and a DATE column turns `java.sql.Date` into
        // `XDate`.
        row.set("PAGADO", 1);
        assertEquals(Boolean.TRUE, row.get("PAGADO"));
        row.set("FECHA", new java.sql.Date(0));
        assertInstanceOf(XDate.class, row.get("FECHA"));
        // `setNulls` clears every column, including IMPORTE's default. A null CODIGO reads as 0
        // through `getInt`, and `setDefaults` restores zero to IMPORTE.
        row.setNulls();
        assertTrue(row.isNull("IMPORTE"));
        assertEquals(0, row.getInt("CODIGO"));
        row.setDefaults();
        assertEquals(BigDecimal.ZERO, row.getBigDecimal("IMPORTE"));
        assertThrows(IllegalArgumentException.class, () -> row.get("NOEXISTE"));
    }

    @Test
    void copiesSameNamedColumnsFromAResultSetAQueryARowAndAMap() throws Exception {
        FakeDb db = new FakeDb();
        // OTRA has no column in the type, so `set(rs)` skips it, and the label NOMBRE fills
        // F.NOMBRE.
        db.rows = (sql, params) -> new Object[][] {{"CODIGO", "NOMBRE", "OTRA"}, {7, "Luis", "x"}};
        SQLRow row = new SQLRow(type);
        java.sql.ResultSet rs = db.connection().prepareStatement("SELECT").executeQuery();
        rs.next();
        row.set(rs);
        assertEquals(7, row.getInteger("CODIGO"));
        assertEquals("Luis", row.getString("F.NOMBRE"), "a qualified column takes the bare label");
        // The three-argument form copies one named source column into a named target column.
        // X.OTRA finds the label OTRA by its bare name, so F.NOMBRE becomes x.
        row.set("F.NOMBRE", rs, "X.OTRA");
        assertEquals("x", row.get("NOMBRE"));

        SQLQuery query = new SQLQuery(db.connection(), "SELECT");
        query.run();
        SQLRow fromQuery = new SQLRow(type);
        fromQuery.set(query);
        // The integer 7 from CODIGO goes into the decimal column IMPORTE.
        fromQuery.set("IMPORTE", query, "CODIGO");
        assertEquals(new BigDecimal(7), fromQuery.get("IMPORTE"));

        XMap map = new XMap();
        map.put("PAGADO", Boolean.TRUE);
        map.put("OTRA", "ignored");
        // The map's OTRA has no matching column and is ignored.
        SQLRow copy = new SQLRow(fromQuery);
        copy.set(map);
        copy.set("CODIGO", row);
        // CODIGO was just copied from `row`, so it matches. PAGADO (true against unset), F.NOMBRE
        // (Luis against x) and IMPORTE (7 against the default zero) differ.
        assertEquals(Set.of("PAGADO", "F.NOMBRE", "IMPORTE"), copy.getDifferentColumns(row));
        assertNotEquals(fromQuery, copy);
        copy.set(fromQuery);
        assertEquals(fromQuery, copy);
        copy.set("IMPORTE", new BigDecimal("7.00"));
        // Decimals are compared by value, so 7 and 7.00 count as equal.
        assertEquals(Set.of(), copy.getDifferentColumns(fromQuery), "7 and 7.00 are the same decimal");
    }
}
