package app.sales;

import java.io.IOException;
import java.util.Iterator;

import lib.util.XArray;

/**
 * Instrucción GRANT SELECT|INSERT|UPDATE|DELETE[(columnas)],... ON tabla TO usuario.
 *
 * <p>Los permisos de tabla van a SYS.TABGRANTS y los de columna (sólo SELECT y UPDATE) a
 * SYS.COLGRANTS. Conceder un permiso que ya existe no cambia nada.
 */
public final class RevokeStatement {
    public static void execute(DbSession conn, Iterator it) throws IOException {
        change(conn, it, true);
    }

    /** Concede o retira los permisos del bloque [privilegios, tabla, usuario]. */
    static void change(DbSession conn, Iterator it, boolean grant) throws IOException {
        if (!conn.getUserName().equals("DBA")) throw new AccessDeniedException();
        XArray privileges = (XArray)it.next();
        TableSchema table = conn.getSchema(((Token)it.next()).toString());
        String user = ((Token)it.next()).toString();
        if (it.hasNext()) throw new DuplicateAliasException();
        for (Object p : privileges) {
            XArray columns = null;
            if (p instanceof XArray) {
                columns = (XArray)((XArray)p).get(1);
                p = ((XArray)p).get(0);
            }
            int type = ((Token)p).getType();
            String letter = type == 81 ? "S" : type == 46 ? "I" : type == 98 ? "U" : "D";
            if (columns == null) apply(conn, "SYS.TABGRANTS", new Object[] {user, letter, table.getOwner(), table.getName()}, grant);
            else {
                if (type != 81 && type != 98) throw new DuplicateAliasException();
                for (Object column : columns) {
                    if (!table.hasColumn(column.toString()))
                        throw new ColumnAccessException("No existe la columna '" + column + "' en " + table.getQualifiedName());
                    apply(conn, "SYS.COLGRANTS", new Object[] {user, letter, table.getOwner(), table.getName(), column.toString()}, grant);
                }
            }
        }
        // The access rules are built again from the catalog on their next use.
        conn.clearOwner();
    }

    private static void apply(DbSession conn, String sysTable, Object[] values, boolean grant) throws IOException {
        if (!grant) BaseStatement.deleteCatalogRow(conn, sysTable, values);
        else {
            try {
                BaseStatement.insertCatalogRow(conn, sysTable, values);
            } catch (DuplicateKeyException repeated) {
                // Already granted.
            }
        }
    }
}
