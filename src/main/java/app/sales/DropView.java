/*
 * Removes views in two ways. dropView deletes the single SYS.VIEWS row for a named view and its
 * synonym; outside exclusive mode, a checkpoint, a writability check and a row lock come first.
 * dropViewsOfTable removes every view row tied to a table being dropped, together with the
 * synonyms of those views.
 */
package app.sales;

import java.io.IOException;
import java.util.Iterator;

/**
 * Instrucción DROP VIEW <view>.
 *
 * <p>Borra la fila de la vista en SYS.VIEWS y su sinónimo. Sin prefijo de
 * usuario, la vista se busca como del usuario DBA.
 */
public final class DropView {

    public static void dropView(DbSession dbms, Iterator sql1)
            throws IOException {
        if (!dbms.getUserName().equals("DBA"))
            throw new AccessDeniedException();
        Token keyword1 = (Token)sql1.next();
        assert keyword1.getType() == 60;
        assert !sql1.hasNext();
        String user     = "DBA";
        String view = keyword1.toString();
        // The name is split only at a dot after the first character. "U.V1" gives user U and view
        // V1, while "V1" and ".V1" keep user DBA with view names "V1" and ".V1".
        int i   = view.indexOf('.');
        if (i>0) {
            user     = view.substring(0, i);
            view = view.substring(i+1);
        }
        TableSession table   = dbms.openTable("SYS.VIEWS");
        TableSchema table1 = table.getSchema();
        boolean directMode    = dbms.isExclusive();
        IndexRow tuple    = new IndexRow(
                table1.getPrimaryKey().getColumns());
        tuple.setValue(0, user);
        tuple.setValue(1, view);
        tuple.complete();
        DbHandle  lk1 = null;
        try {
            if (!directMode) {
                dbms.checkpointNow();
                dbms.checkWritable();
                lk1 = table.lockRow(true, tuple);
            }
            // A missing view raises its error inside the try block, so the lock is released and
            // rollbackToStart still runs when not exclusive.
            int key    = table.findRowId(tuple);
            Row  wb1    = table.readRow(key);
            if (wb1==null)
                throw new DatabaseException("No existe la vista "+user+"."+view);
            if (directMode)
                table.deleteRow(key, wb1);
            else
                dbms.deleteRow(table, key, wb1);
            // The synonym is dropped after the row, and rollbackTransaction(true) is then called
            // whether or not the session is exclusive.
            dbms.dropSynonym(user, view);
            dbms.rollbackTransaction(true);
        } finally {
            if (lk1 != null)
                lk1.release();
            if (!directMode)
                dbms.rollbackToStart();
        }
    }

    /** Borra las vistas dependientes de una tabla que se elimina: las filas
     * de SYS.VIEWS cuyo par (CREATOR, TBNAME) coincide con la tabla, junto
     * con sus sinónimos. */
    public static void dropViewsOfTable(DbSession dbms, TableSchema table)
            throws IOException {
        String user   = table.getOwner();
        String tableName = table.getName();
        TableSession views  = dbms.openTable("SYS.VIEWS");
        IndexCursor2  cursor = views.openIndexCursor(
                views.getSchema()
                        .findIndex("CREATOR,TBNAME"));
        IndexRow filter = cursor.newKey();
        filter.setValue(0, user);
        filter.setValue(1, tableName);
        cursor.seek(filter, true);
        while (cursor.hasCurrent()) {
            IndexRow t = cursor.current();
            if (!t.valueEquals(0, user)
                    || !t.valueEquals(1, tableName)) break;
            // The row is read before it is deleted, so its first two values are still available to
            // name the synonym afterwards.
            Row row = views.findRowByKey(t);
            views.delete(row);
            // The cursor is advanced past the deleted entry before dropSynonym runs.
            cursor.next();
            dbms.dropSynonym(
                    (String)row.getValue(0),
                    (String)row.getValue(1));
        }
    }
}
