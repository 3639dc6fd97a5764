/*
 * Builds a procedure from a script, using the `ProcedureLoader` from this package, and runs it
 * against a `FakeDb` connection. The script declares a two-integer row type and defines `execute`
 * and `nextRow` functions, and the built `Procedure` calls these functions when its own methods
 * are called.
 */
package bd4.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import lib.util.XArray;

import org.junit.jupiter.api.Test;

class ProcedureLoaderTest {

    @Test
    void aStoredScriptUpdatesAndReturnsItsRows() throws Exception {
        FakeDb db = new FakeDb();
        ProcedureLoader loader = new ProcedureLoader();
        // Type 4 is `java.sql.Types.INTEGER`. `execute` binds args.get(1) to PVP and args.get(0)
        // to CODIGO, then counts down from that code in `nextRow`.
        loader.setScript(String.join("\n",
            "var type = new SQLRowType(); type.add('CODIGO', 4); type.add('DOBLE', 4);",
            "var row = procedure.createRow(type), left = 0;",
            "function execute(args) {",
            "  var st = procedure.prepare('UPDATE ARTICULOS SET PVP=? WHERE CODIGO=?');",
            "  st.setObject(1, args.get(1)); st.setObject(2, args.get(0)); st.executeUpdate();",
            "  left = args.get(0);",
            "}",
            "function nextRow() {",
            "  if (left == 0) return null;",
            "  row.set('CODIGO', left); row.set('DOBLE', left * 2); left--;",
            "  return row;",
            "}"));
        Procedure procedure = loader.build();
        procedure.setConnection(db.connection());
        // Arguments (2, "9.99") log the update with [9.99, 2], and `nextRow` then gives [2, 4],
        // [1, 2] and finally null once left reaches 0.
        procedure.execute(XArray.valueOf(2, "9.99"));
        assertEquals("[UPDATE ARTICULOS SET PVP=? WHERE CODIGO=? [9.99, 2]]", db.log.toString());
        // The result and the return type are the same object here.
        assertSame(procedure.getReturnType(), procedure.getResult());
        assertEquals("[2, 4]", procedure.nextRow().toString());
        assertEquals("[1, 2]", procedure.nextRow().toString());
        assertNull(procedure.nextRow());
        procedure.close();
    }
}
