package app.sales;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;

import lib.util.XArray;

/**
 * Abre el cursor de una consulta SELECT.
 */
public final class CursorDefinition {
    public static ResultSender create(WeakReference connRef, boolean keepOpen, Iterator it) throws IOException {
        XArray tokens = new XArray();
        while (it.hasNext()) tokens.add(it.next());
        // SELECT COUNT FROM tabla, sin nada más, cuenta las filas de la tabla sin recorrerla.
        if (tokens.size() == 3) {
            XArray items = (XArray)tokens.get(0);
            XArray tables = (XArray)tokens.get(2);
            if (items.size() == 1 && tables.size() == 1 && ((XArray)tables.get(0)).size() == 1) {
                XArray item = (XArray)items.get(0);
                String name = tables.get(0).toString();
                DbSession session = (DbSession)connRef.get();
                if (item.size() == 1 && item.get(0) instanceof Token && item.get(0).toString().equals("COUNT")) {
                    name = ((XArray)tables.get(0)).get(0).toString();
                    TableSchema schema = session.getSchema(name);
                    if (!schema.hasColumn("COUNT") && session.resolveSynonym(name, schema) == null) {
                        session.grantTablePrivilege("S", schema.getOwner(), schema.getName());
                        return new CountCursor(keepOpen, session.openTable(name));
                    }
                }
            }
        }
        return new ScanCursor(connRef, keepOpen, tokens.iterator());
    }
}
