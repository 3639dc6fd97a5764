/*
 * Sets the REMARKS of a table or of one of its columns, in the system catalog and in the in-memory
 * schema. Only the user named DBA may run it, and that user must also own the table. commentOn
 * reads the identifier and the remarks and works out whether the identifier names a table or a
 * column. It then passes the work to the matching helper. Both helpers follow the same steps: lock
 * the catalog row unless exclusive, read it, set REMARKS, write it, then update the loaded schema.
 * In non-exclusive mode they roll back to the start when they finish.
 */
package app.sales;

import java.io.IOException;
import java.util.Iterator;

import lib.util.TextUtil;

/**
 * Asigna las observaciones (REMARKS) de una tabla o de una de sus columnas.
 */
public final class CommentStatement {
    /**
     * The command must be exactly an identifier token of type 60 and one remarks token; extra
     * tokens raise DuplicateAliasException.
     */
    public static void commentOn(DbSession conn, Iterator cmd) throws IOException {
        if (!conn.getUserName().equals("DBA")) throw new AccessDeniedException();
        Token token = (Token)cmd.next();
        if (token.getType() != 60) throw new DuplicateAliasException();
        String id = token.toString();
        String remarks = TextUtil.format(((Token)cmd.next()).getObject());
        if (cmd.hasNext()) throw new DuplicateAliasException();
        String colName = null;
        TableSchema schema;
        // With no dot, the identifier is a table name.
        int pos = id.indexOf('.');
        if (pos == -1) schema = conn.getSchema(id);
        else {
            // With one dot, the whole name is first tried as a table, so "S.T" falls back to table
            // "S", column "T" only if TableNotFoundException is thrown. With two or more dots, the
            // text before the second dot is the table: "A.B.C" gives table "A.B", column "C".
            int pos2 = id.indexOf('.', pos + 1);
            if (pos2 == -1) {
                try {
                    schema = conn.getSchema(id);
                } catch (TableNotFoundException err) {
                    schema = conn.getSchema(id.substring(0, pos));
                    colName = id.substring(pos + 1);
                }
            } else {
                schema = conn.getSchema(id.substring(0, pos2));
                colName = id.substring(pos2 + 1);
            }
        }
        if (colName == null) setTableRemarks(conn, schema, remarks);
        else setColumnRemarks(conn, schema, colName, remarks);
    }

    private static void setTableRemarks(DbSession conn, TableSchema schema, String remarks) throws IOException {
        boolean isExclusive = conn.isExclusive();
        TableSession tables = conn.openTable("SYS.TABLES");
        TableSchema tableSchema = tables.getSchema();
        // The session user must also be the table's owner, or AccessDeniedException is thrown
        // before anything is locked.
        if (!conn.getUserName().equals(schema.getOwner())) throw new AccessDeniedException();
        // The SYS.TABLES key is owner then table name, frozen before it is used to lock and find
        // the row.
        IndexRow rowPK = new IndexRow(tableSchema.getPrimaryKey().getColumns());
        rowPK.setValue(0, schema.getOwner());
        rowPK.setValue(1, schema.getName());
        rowPK.freeze();
        int rid;
        DbHandle exLock = null;
        try {
            // Outside exclusive mode, the session must have no pending transaction; a checkpoint
            // is taken and the key is locked before the row is read.
            if (!isExclusive) {
                conn.requireNoPendingTx();
                conn.checkpointNow();
                exLock = tables.lockRow(true, rowPK);
            }
            rid = tables.findRowId(rowPK);
            Row eliminated = tables.readRow(rid);
            // A table whose catalog row is missing raises MissingKeyException, and the in-memory
            // remarks are then left unchanged.
            if (eliminated == null) throw new MissingKeyException();
            Row newRow = new Row(eliminated);
            newRow.setValue(tableSchema.columnIndex("REMARKS"), remarks);
            if (isExclusive) tables.updateRow(rid, eliminated, newRow);
            else conn.updateRow(tables, rid, eliminated, newRow);
            if (!isExclusive) conn.rollbackTransaction(true);
            // The loaded schema is updated only after the catalog write, so a failed write leaves
            // the in-memory remarks as they were.
            schema.setRemarks(remarks);
        } finally {
            if (exLock != null) exLock.release();
            if (!isExclusive) conn.rollbackToStart();
        }
    }

    private static void setColumnRemarks(DbSession conn, TableSchema schema, String column, String remarks) throws IOException {
        boolean isExclusive = conn.isExclusive();
        TableSession columns = conn.openTable("SYS.COLUMNS");
        TableSchema colSchema = columns.getSchema();
        if (!conn.getUserName().equals(schema.getOwner())) throw new AccessDeniedException();
        // The SYS.COLUMNS key adds the column name as a third value after owner and table name.
        IndexRow rowPK = new IndexRow(colSchema.getPrimaryKey().getColumns());
        rowPK.setValue(0, schema.getOwner());
        rowPK.setValue(1, schema.getName());
        rowPK.setValue(2, column);
        rowPK.freeze();
        int rid;
        DbHandle exLock = null;
        try {
            if (!isExclusive) {
                conn.requireNoPendingTx();
                conn.checkpointNow();
                exLock = columns.lockRow(true, rowPK);
            }
            rid = columns.findRowId(rowPK);
            Row eliminated = columns.readRow(rid);
            if (eliminated == null) throw new MissingKeyException();
            Row newRow = new Row(eliminated);
            newRow.setValue(colSchema.columnIndex("REMARKS"), remarks);
            // In exclusive mode the row is updated through update on the table session; otherwise
            // the connection writes it and the transaction is then rolled back with
            // rollbackTransaction(true).
            if (isExclusive) columns.update(eliminated, newRow);
            else conn.updateRow(columns, rid, eliminated, newRow);
            if (!isExclusive) conn.rollbackTransaction(true);
            // findColumn is called with the same column name used in the key, after the catalog
            // row was found.
            schema.findColumn(column).setRemarks(remarks);
        } finally {
            if (exLock != null) exLock.release();
            if (!isExclusive) conn.rollbackToStart();
        }
    }
}
