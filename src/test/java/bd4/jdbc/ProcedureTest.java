/*
 * Runs three kinds of procedure against a shared `FakeDb`: `QueryRowReader` returns the rows of a
 * query, `UpdateBatch` runs one update per input row, and `Transaction` commits or rolls back
 * around a block of work. The assertions read what the procedures return together with the fake's
 * log of executed SQL and transaction calls.
 */
package bd4.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.sales.QueryRowReader;
import app.sales.UpdateBatch;
import lib.util.XArray;

import org.junit.jupiter.api.Test;

class ProcedureTest {

    private final FakeDb db = new FakeDb();

    /** Runs a procedure as the engine does for CALL: connection, execute, then rows of the return type. */
    private List<String> call(Procedure procedure, Object... args) throws Exception {
        procedure.setConnection(db.connection());
        procedure.execute(XArray.valueOf(args));
        List<String> rows = new ArrayList<>();
        // When the result is null, no rows are read.
        if (procedure.getResult() == null) return rows;
        for (SQLRow row; (row = procedure.nextRow()) != null; ) {
            // Every row handed back has the procedure's own return type object.
            assertSame(procedure.getReturnType(), row.getType());
            rows.add(Arrays.toString(row.toArray()));
        }
        return rows;
    }

    @Test
    void aRowReturningProcedureHandsBackTheRowsOfItsQuery() throws Exception {
        // The second row puts the bound parameters into its text, which shows that F1 reached the
        // query.
        db.rows = (sql, params) -> new Object[][] {{"CODIGO", "NOMBRE"}, {1, "Uno"}, {2, "Dos " + params}};
        QueryRowReader reader = new QueryRowReader();
        // The arguments are the query text and an `XArray` of its parameter values.
        List<String> rows = call(reader, "SELECT CODIGO,NOMBRE FROM ARTICULOS INDEX FAMILIA=?", XArray.valueOf("F1"));
        assertEquals("[[1, Uno], [2, Dos [F1]]]", rows.toString());
        assertEquals("NOMBRE", reader.getReturnType().getName(2));

        db.rows = (sql, params) -> new Object[][] {{"TOTAL"}, {9}};
        // The second run uses a one-column query, and the return type is rebuilt to match it.
        assertEquals("[[9]]", call(reader, "SELECT COUNT(*) TOTAL FROM ARTICULOS", new XArray()).toString());
        assertEquals(1, reader.getReturnType().getColumnCount(), "each execution sets its own return type");
        reader.close();
    }

    @Test
    void anUpdatingProcedureRunsOneUpdatePerRowAndFailsOnAMissingRow() throws Exception {
        UpdateBatch batch = new UpdateBatch();
        // Each inner array is one row: its first value is for the SET clause's `?`, and the rest
        // are for the key columns in order. The log shows that `CODIGO, LINEA` becomes `CODIGO=?
        // AND LINEA=?`.
        XArray rows = XArray.valueOf(XArray.valueOf(12, "A", 1), XArray.valueOf(15, "B", 2));
        assertEquals(List.of(), call(batch, "ARTICULOS", "PVP=?", "CODIGO, LINEA", rows));
        assertEquals("[UPDATE ARTICULOS SET PVP=? WHERE CODIGO=? AND LINEA=? [12, A, 1], "
            + "UPDATE ARTICULOS SET PVP=? WHERE CODIGO=? AND LINEA=? [15, B, 2]]", db.log.toString());
        // With an update count of 0, each update reports that no row was touched, and the call
        // throws `SQLException`.
        db.updateCount = 0;
        assertThrows(SQLException.class, () -> call(batch, "ARTICULOS", "PVP=?", "CODIGO, LINEA", rows));
    }

    @Test
    void aTransactionRollsBackWhatWasNotCommitted() throws Exception {
        // Opening a transaction turns autocommit off.
        try (Transaction t = new Transaction(db.connection())) {
            assertFalse(db.autoCommit);
            t.commit();
        }
        // This block closes without a commit. The final log shows it ends in ROLLBACK, while the
        // first block added only COMMIT, and autocommit is restored either way.
        try (Transaction t = new Transaction(db.connection())) {
            db.log.add("work");
        }
        assertEquals("[COMMIT, work, ROLLBACK]", db.log.toString());
        assertTrue(db.autoCommit);
    }
}
