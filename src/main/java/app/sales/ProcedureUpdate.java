/*
 * Replaces the stored script of a procedure in SYS.PROCEDURES. Only the user named DBA may do
 * this. The command must give a type 60 name token and then a type 68 script token. Procedures for
 * which XDriver.getProcedure returns an object are refused. The row is locked by name, read, given
 * the new PROSCRIPT value and written back.
 */
package app.sales;

import bd4.jdbc.XDriver;

import java.io.IOException;
import java.util.Iterator;

/**
 * Modifica el script de un procedimiento almacenado en SYS.PROCEDURES.
 */
public final class ProcedureUpdate {
    public static void updateProcedureText(DbSession conn, Iterator it) throws IOException {
        if (!conn.getUserName().equals("DBA")) throw new AccessDeniedException();
        Token nameExp = (Token)it.next();
        if (nameExp.getType() != 60) throw new DuplicateAliasException();
        String procName = nameExp.toString();
        Token scriptExp = (Token)it.next();
        if (scriptExp.getType() != 68) throw new DuplicateAliasException();
        // This native-procedure check runs before the catalog table is opened or locked.
        if (XDriver.getProcedure(procName) != null) throw new DatabaseException("No se puede modificar el procedimiento nativo: " + procName);
        String script = (String)scriptExp.getObject();
        TableSession procedures = conn.openTable("SYS.PROCEDURES");
        TableSchema schema = procedures.getSchema();
        IndexRow pkExp = new IndexRow(schema.getPrimaryKey().getColumns());
        pkExp.setValue(0, procName);
        pkExp.freeze();
        // The lock is taken before the read and released in finally, even when the procedure is
        // missing or the update fails.
        DbHandle lck = procedures.lockRow(true, pkExp);
        try {
            Row freeds = procedures.findRowByKey(pkExp);
            // A name with no row raises ProcedureNotFoundError while the lock is still held.
            if (freeds == null) throw new ProcedureNotFoundError(procName);
            Row newRow = new Row(freeds);
            newRow.setValue(schema.columnIndex("PROSCRIPT"), script);
            procedures.update(freeds, newRow);
        } finally {
            lck.release();
        }
    }
}
