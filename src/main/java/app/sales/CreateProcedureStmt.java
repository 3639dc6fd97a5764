package app.sales;

import java.io.IOException;
import java.util.Iterator;

import lib.util.XArray;

/**
 * Instrucción CREATE VIEW [usuario.]vista AS SELECT columnas|* FROM tabla [WHERE condición].
 *
 * <p>Guarda la vista en SYS.VIEWS, con la condición en texto, y la registra como sinónimo. Sin prefijo
 * de usuario la vista es del usuario DBA.
 */
public final class CreateProcedureStmt {
    public static void execute(DbSession conn, Iterator it) throws IOException {
        if (!conn.getUserName().equals("DBA")) throw new AccessDeniedException();
        String user = "DBA";
        String view = ((Token)it.next()).toString();
        int i = view.indexOf('.');
        if (i > 0) {
            user = view.substring(0, i);
            view = view.substring(i + 1);
        }
        XArray names = (XArray)it.next();
        TableSchema table = conn.getSchema(((Token)it.next()).toString());
        String condition = it.hasNext() ? ((Token)it.next()).toString() : null;
        if (it.hasNext()) throw new DuplicateAliasException();
        String columns = null;
        if (((Token)names.get(0)).getType() != 86) {
            StringBuilder sb = new StringBuilder();
            for (Object name : names) {
                if (!table.hasColumn(name.toString()))
                    throw new ColumnAccessException("No existe la columna '" + name + "' en " + table.getQualifiedName());
                sb.append(sb.length() == 0 ? "" : ",").append(name);
            }
            columns = sb.toString();
        }
        // The condition is checked against the table before anything is stored.
        Expression filter = condition == null ? null : new Expression(table, new FilterBuilder().parseConditions(condition));
        BaseStatement.insertCatalogRow(conn, "SYS.VIEWS",
                new Object[] {user, view, table.getOwner(), table.getName(), columns, condition});
        conn.createSynonym(user, view, table.getOwner(), table.getName(), columns, filter);
    }
}
