package app.sales;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * Genera la lista de sentencias SQL de todas las tablas del catálogo.
 *
 * <p>Con el token 80 se usan las definiciones completas y se añaden además
 * las sentencias adicionales de cada tabla.
 */
public final class PrivilegeQuery {

    public static ResultSender create(DbSession dbms, boolean multiRowScanner, Iterator sql1) {
        int code;
        Token string1 = (Token)sql1.next();

        // Type 79 gives plain table definitions and type 80 full ones. Any other token, or any
        // token after it, is rejected.
        if (string1.getType()==79)
            code=0;
        else if (string1.getType()==80)
            code=1;
        else throw new DuplicateAliasException();
        if (sql1.hasNext())
            throw new DuplicateAliasException();

        ArrayList lst = new ArrayList();
        Set sql1res = dbms.getTableNames();
        // Every CREATE TABLE is emitted first. Only then (type 80) come constraints and indexes,
        // so each table exists before anything that refers to it.
        for (Iterator it = sql1res.iterator();  it.hasNext();  ) {
            String tableName=(String)it.next();
            TableSchema table=dbms.getSchema(tableName);
            lst.add(code!=0 ? table.getCreateTableSqlWithKeys("DBA")
                 : table.getCreateTableSql("DBA"));
        }

        if (code!=0) {
            for (Iterator it = sql1res.iterator();  it.hasNext();  ) {
                String tableName=(String)it.next();
                TableSchema table=dbms.getSchema(tableName);
                String privList =table.getConstraintSql("DBA");
                // A table without constraints returns null and adds nothing.
                if (privList != null) lst.add(privList);
                lst.addAll(table.getIndexSqls("DBA"));
            }
        }

        // One result column, "SQL", with one statement per row.
        return new ListCursor(
                multiRowScanner, "SQL", lst);
    }
}
