/*
 * Only the user DBA may call this. It returns the PROSCRIPT value of the SYS.PROCEDURES row whose
 * key is the given name, as a one-element list cursor labelled "SQL". A name with no row raises
 * ProcedureNotFoundError.
 */
package app.sales;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * GET PROCEDURE nombre: el script de un procedimiento guardado en SYS.PROCEDURES.
 */
public final class CursorScroll {
    public static ResultSender create(DbSession dbms, boolean keepOpen, Iterator it) throws IOException {
        if (!dbms.getUserName().equals("DBA")) throw new AccessDeniedException();
        Token name = (Token)it.next();
        // Exactly one token may follow, and it must be of type 60; anything else raises
        // DuplicateAliasException.
        if (name.getType() != 60 || it.hasNext()) throw new DuplicateAliasException();
        TableSession procedures = dbms.openTable("SYS.PROCEDURES");
        TableSchema schema = procedures.getSchema();
        IndexRow key = new IndexRow(schema.getPrimaryKey().getColumns());
        key.setValue(0, name.toString());
        key.freeze();
        Row row = procedures.findRowByKey(key);
        if (row == null) throw new ProcedureNotFoundError(name.toString());
        ArrayList lst = new ArrayList();
        lst.add(row.getValue(schema.columnIndex("PROSCRIPT")));
        return new ListCursor(keepOpen, "SQL", lst);
    }
}
