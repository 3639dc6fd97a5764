package app.sales;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

/**
 * Instrucción DROP TABLE <name>.
 *
 * <p>Las tablas cuyo nombre empieza por '#' son temporales y no requieren
 * ser DBA. También borra los metadatos de la tabla en las tablas SYS.*.
 */
public final class DropTable {

    public static void dropTable(DbSession dbms, Iterator sql1)
            throws IOException {
        Token ident1 = (Token)sql1.next();
        assert ident1.getType() == 60;
        assert !sql1.hasNext();
        String tableName = ident1.toString();
        // A leading '#' marks a temporary table; such tables skip the DBA check.
        boolean ocasional = tableName.charAt(0)=='#';
        if (!ocasional && !dbms.getUserName().equals("DBA"))
            throw new AccessDeniedException();
        TableSchema table1 = dbms.getSchema(tableName);
        Set tableName1 = table1.getReferencingTables();
        // Solo se admite que la tabla se referencie a sí misma
        if (tableName1.size()>0 && (
                tableName1.size()>1 || !tableName1.contains(table1.getQualifiedName()))
                )
            throw new DatabaseException(
                    "La tabla "+
                            table1.getQualifiedName() +
                            " tiene tablas hijas");
        // Temporary tables are unlinked; all others are dropped through the session.
        if (ocasional)
            dbms.unlinkTable(tableName);
        else
            dbms.dropTable(tableName);
    }

    /** Borra las filas de los metadatos de la tabla en SYS.TABLES,
     * SYS.COLUMNS, el resto de tablas SYS.* y las vistas dependientes. */
    public static void dropTableMetadata(DbSession dbms, TableSchema table)
            throws IOException {
        String user     = table.getOwner();
        String tableName1 = table.getName();
        String userIndex    = "CREATOR,NAME";
        // SYS.TABLES is keyed by CREATOR,NAME. The other SYS tables use CREATOR,TBNAME.
        deleteSysRows(dbms, "SYS.TABLES", userIndex,
                user, tableName1);
        String dataIndex1   = "CREATOR,TBNAME";
        deleteSysRows(dbms, "SYS.COLUMNS", dataIndex1,
                user, tableName1);
        // Rows for this table in the remaining SYS tables are removed before dropViewsOfTable
        // runs.
        dropTableTreeMetadata(dbms, table);
        DropView.dropViewsOfTable(dbms, table);
    }

    /** Borra las filas de la tabla en árboles, índices, claves ajenas,
     * permisos y vistas. */
    private static void dropTableTreeMetadata(DbSession dbms, TableSchema table)
            throws IOException {
        String userIndex    = "CREATOR,TBNAME";
        String user     = table.getOwner();
        String tableName    = table.getName();

        deleteSysRows(dbms, "SYS.TREES", userIndex,
                user, tableName);
        deleteSysRows(dbms, "SYS.COLSTREES", userIndex,
                user, tableName);
        deleteSysRows(dbms, "SYS.INDEXES", userIndex,
                user, tableName);
        deleteSysRows(dbms, "SYS.FOREIGNKEYS", userIndex,
                user, tableName);
        deleteSysRows(dbms, "SYS.TABGRANTS", userIndex,
                user, tableName);
        deleteSysRows(dbms, "SYS.COLGRANTS", userIndex,
                user, tableName);
        deleteSysRows(dbms, "SYS.VIEWS", userIndex,
                user, tableName);
    }

    // Borra las filas de sysTable cuyas dos primeras columnas del índice
    // coinciden con (user, tableName).
    private static void deleteSysRows(DbSession dbms, String sysTable,
                                      String userIndex, String user, String tableName)
            throws IOException {
        TableSession table   = dbms.openTable(sysTable);
        IndexCursor2 cluster  = table.openIndexCursor(
                table.getSchema()
                        .findIndex(userIndex));
        // Only the first two key values are set. The seek starts at the first (user, tableName)
        // entry.
        IndexRow tuple    = cluster.newKey();
        tuple.setValue(0, user);
        tuple.setValue(1, tableName);
        cluster.seek(tuple, true);
        while (cluster.hasCurrent()) {
            IndexRow current = cluster.current();
            // Stops at the first entry where either value differs. An empty range deletes nothing.
            if (!current.valueEquals(0, user)
                    || !current.valueEquals(1, tableName)) break;
            table.delete(table.findRowByKey(current));
            cluster.next();
        }
    }
}
