package app.sales;

import bd4.jdbc.XDriver;

import java.io.IOException;
import java.util.Iterator;

/**
 * Instrucción DROP PROCEDURE <name>.
 *
 * <p>Comprueba que el procedimiento no sea nativo, localiza su fila en
 * SYS.PROCEDURES y la borra.
 */
public final class DropProcedure {

    public static void dropProcedure(DbSession dbms, Iterator sql1)
            throws IOException {
        // Only DBA may drop procedures.
        if (!dbms.getUserName().equals("DBA"))
            throw new AccessDeniedException();
        Token ident1 = (Token)sql1.next();
        if (ident1.getType() != 60)
            throw new DuplicateAliasException();
        String tableName = ident1.toString();
        // Names known to the driver are native procedures and can never be dropped here.
        if (XDriver.getProcedure(tableName)!=null)
            throw new DatabaseException(
                    "No se puede borrar el procedimiento nativo: "
                            +tableName);
        TableSession table  = dbms.openTable("SYS.PROCEDURES");
        TableSchema table2 = table.getSchema();
        // Clave primaria con el nombre del procedimiento en la columna 0
        IndexRow tuple = new IndexRow(
                table2.getPrimaryKey().getColumns());
        tuple.setValue(0, tableName);
        tuple.complete();
        // Exclusive row lock held during the lookup and the delete. It is released even when the
        // procedure does not exist.
        DbHandle key    = table.lockRow(true, tuple);
        try {
            Row row = table.findRowByKey(tuple);
            if (row==null)
                throw new ProcedureNotFoundError(tableName);
            table.delete(row);
        } finally {
            key.release();
        }
    }
}
