/*
 * Checks `SQLQuery` over a `FakeDb`. The constructor prepares the SQL, and `run` executes it and
 * leaves the first row current. `next` moves forward, while `hasNext2` and `get2` look at the
 * following row without moving. Parameters are 1-based and keep their values from one run to the
 * next.
 */
package bd4.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class SQLQueryTest {

    private final FakeDb db = new FakeDb();

    @Test
    void readsTheCurrentRowBeforeAdvancingAndLooksOneRowAhead() {
        // The second row's ANYO is null, so looking ahead returns a null value, which is not the
        // same as having no row.
        db.rows = (sql, params) -> new Object[][] {{"ANYO", "TOTAL"}, {2023, 10}, {null, 5}, {2024, 7}};
        SQLQuery query = new SQLQuery(db.connection(), "SELECT ANYO,TOTAL FROM T");
        // After `run`, row 1 can be read without calling `next` first.
        query.run();
        assertTrue(query.hasNext());
        assertEquals(2023, query.get("ANYO"));
        assertTrue(query.hasNext2());
        assertNull(query.get2("ANYO"));
        assertEquals(2023, query.getInteger("ANYO"), "looking ahead keeps the current row");
        query.next();
        assertEquals(new BigDecimal(5), query.getBigDecimal("TOTAL"));
        query.next();
        assertEquals(2024, query.getInt("ANYO"));
        // On the last row (2024) looking ahead is false, but the row stays current; one more
        // `next` ends the query.
        assertFalse(query.hasNext2());
        assertTrue(query.hasNext(), "the last row stays current once the look-ahead finds no more");
        query.next();
        assertFalse(query.hasNext());
    }

    @Test
    void parametersAreOneBasedAndKeptWhenTheQueryRunsAgain() {
        db.rows = (sql, params) -> new Object[][] {{"R.NOMBRE", "PAGADO"}, {"Ana " + params.get(1), 1}};
        // Parameter 2 is bound as 1 and then as 2, while parameter 1 is set only once and is still
        // C1 in the second log entry.
        SQLQuery query = new SQLQuery(db.connection(), "SELECT R.NOMBRE,PAGADO FROM R INDEX CODIGO=?,LINEA>?");
        query.set(1, "C1");
        query.set(2, 1);
        query.run();
        query.next();
        assertFalse(query.hasNext());
        query.set(2, 2);
        query.run();
        assertEquals("[SELECT R.NOMBRE,PAGADO FROM R INDEX CODIGO=?,LINEA>? [C1, 1], "
            + "SELECT R.NOMBRE,PAGADO FROM R INDEX CODIGO=?,LINEA>? [C1, 2]]", db.log.toString());
        // Column indexes are 1-based.
        assertEquals("Ana 2", query.getString(1), "a new run stands on its first row");
        assertEquals("Ana 2", query.get("NOMBRE"), "a qualified label is found by its bare name");
        // `getBoolean` reads the integer 1 as true.
        assertTrue(query.getBoolean("PAGADO"));
        assertEquals(2, query.getColumnCount());
        assertEquals("PAGADO", query.getColumnName(2));
    }

    @Test
    void errorsComeOutUnchecked() {
        // The SQL is prepared in the constructor, so the fake's BAD failure comes out here as a
        // `RuntimeException` whose cause is the `SQLException`.
        RuntimeException e = assertThrows(RuntimeException.class, () -> new SQLQuery(db.connection(), "BAD SQL"));
        assertInstanceOf(SQLException.class, e.getCause());
        // The default fake rows have a header and no data, so there is no current row and `get`
        // throws `IllegalStateException`.
        SQLQuery query = new SQLQuery(db.connection(), "SELECT A FROM T");
        query.run();
        assertFalse(query.hasNext());
        assertThrows(IllegalStateException.class, () -> query.get("A"));
    }
}
