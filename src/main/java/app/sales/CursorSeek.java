package app.sales;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * GET TABLE nombre: las sentencias SQL que crean la tabla, sus claves ajenas y sus índices, como
 * GET DATABASE SCRIPT para una sola tabla.
 */
public final class CursorSeek {
    public static ResultSender create(DbSession dbms, boolean keepOpen, Iterator it) {
        Token name = (Token)it.next();
        if (name.getType() != 60 || it.hasNext()) throw new DuplicateAliasException();
        TableSchema table = dbms.getSchema(name.toString());
        ArrayList lst = new ArrayList();
        lst.add(table.getCreateTableSqlWithKeys("DBA"));
        String constraints = table.getConstraintSql("DBA");
        if (constraints != null) lst.add(constraints);
        lst.addAll(table.getIndexSqls("DBA"));
        return new ListCursor(keepOpen, "SQL", lst);
    }
}
