/*
 * Drops a user account on behalf of the DBA. It checks that the statement names exactly one user
 * other than DBA, and refuses if that user is still a table creator or is used as a group in
 * SYS.USERS. It then deletes the user's SYS.USERS row and every grant row for that user. Outside
 * exclusive mode, this happens after a checkpoint and a writability check, under a lock on the
 * user's row, and the finally block calls rollbackToStart on every exit.
 */
package app.sales;

import java.io.IOException;
import java.util.Iterator;

/**
 * Statement de eliminación de usuario (DROP USER).
 *
 * <p>Borra la fila del usuario en SYS.USERS y sus permisos.
 *
 * <p>Protecciones:
 * <ul>
 *   <li>El usuario DBA no puede borrarse.</li>
 *   <li>Si el usuario aparece como CREATOR en SYS.TABLES o como
 *       USERGROUP en SYS.USERS, no se borra.</li>
 * </ul>
 */
public final class DropUser {

    public static void dropUser(DbSession dbms, Iterator sql1)
            throws IOException {
        if (!dbms.getUserName().equals("DBA"))
            throw new AccessDeniedException();
        Token string1 = (Token)sql1.next();
        if (string1.getType() != 60)
            throw new DuplicateAliasException();
        if (sql1.hasNext())
            throw new DuplicateAliasException();
        String userName = string1.toString();
        // The DBA account is refused before any table is opened.
        if (userName.equals("DBA"))
            throw new AccessDeniedException();
        boolean ocasional = SchemaCatalog.isPlain(dbms.getCatalogName());
        TableSession table   = dbms.openTable("SYS.USERS");
        TableSchema table1   = table.getSchema();
        boolean directMode   = dbms.isExclusive();
        IndexRow tuple    = new IndexRow(
                table1.getPrimaryKey().getColumns());
        // The SYS.USERS primary key is filled with the user name in its first column and completed
        // before it is used for locking and lookup.
        tuple.setValue(0, userName);
        tuple.complete();
        DbHandle  lk1 = null;
        try {
            if (!directMode) {
                dbms.checkpointNow();
                dbms.checkWritable();
                lk1 = table.lockRow(true, tuple);
            }
            // Both checks run before anything is deleted, so a user who is still referenced leaves
            // SYS.USERS and the grant tables untouched.
            checkUserUnreferenced(dbms, "SYS.TABLES",
                    "CREATOR", userName);
            checkUserUnreferenced(dbms, "SYS.USERS",
                    "USERGROUP", userName);
            // readRow returns null when the user does not exist. The resulting error is thrown
            // inside the try block, so the lock is still released and the finally steps still run.
            int key     = table.findRowId(tuple);
            Row  wb1    = table.readRow(key);
            if (wb1 == null)
                throw new DatabaseException("No existe el usuario '"+userName+"'");
            if (directMode)
                table.delete(wb1);
            else
                dbms.deleteRow(table, key, wb1);
            deleteUserGrants(dbms, userName);
            if (!directMode)
                dbms.rollbackTransaction(true);
            // The tracker is told to forget the user only when SchemaCatalog.isPlain holds for the
            // session's catalog.
            if (ocasional)
                dbms.getTracker().removeUser(userName);
        } finally {
            if (lk1 != null)
                lk1.release();
            // Runs on success and on failure alike, after the row lock has been released.
            if (!directMode)
                dbms.rollbackToStart();
        }
    }

    // Falla si alguna fila de tableName tiene el usuario en la columna key.
    private static void checkUserUnreferenced(DbSession dbms, String tableName,
                                              String key, String colValue)
            throws IOException {
        TableSession table = dbms.openTable(tableName);
        TableSchema table1 = table.getSchema();
        IndexCursor2 cluster      = table.openIndexCursor(table1.findIndex(key));
        IndexRow  tuple    = cluster.newKey();
        tuple.setValue(0, colValue);
        cluster.seek(tuple, true);
        // Only the first index entry at or after the name is inspected. If its leading column
        // holds the name, at least one reference exists.
        if (cluster.hasCurrent() && cluster.current().valueEquals(0, colValue))
            throw new DuplicateAliasException("Hay al menos una referencia al usuario '"+colValue
                    +"' en la tabla '"+tableName+"'");
    }

    // Elimina todas las filas de las tablas de concesiones de usuario.
    public static void deleteUserGrants(DbSession dbms, String user)
            throws IOException {
        deleteGrantsFor(dbms, "SYS.TABGRANTS", user);
        deleteGrantsFor(dbms, "SYS.COLGRANTS", user);
    }

    /**
     * Deletes every grant whose primary key starts with the user, walking the primary cursor from
     * the first such entry until the leading value changes. Exclusive sessions delete directly on
     * the table; other sessions delete through the session.
     */
    private static void deleteGrantsFor(DbSession dbms, String tableName, String user)
            throws IOException {
        boolean directMode    = dbms.isExclusive();
        TableSession table   = dbms.openTable(tableName);
        IndexCursor2 cluster  = table.openPrimaryCursor();
        IndexRow tuple    = cluster.newKey();
        tuple.setValue(0, user);
        cluster.seek(tuple, true);
        while (cluster.hasCurrent()) {
            IndexRow current = cluster.current();
            if (!current.valueEquals(0, user)) break;
            Row row = table.findRowByKey(current);
            if (directMode)
                table.deleteRow(current.getRowId(), row);
            else
                dbms.deleteRow(table, current.getRowId(), row);
            cluster.next();
        }
    }
}
