/*
 * Runs CREATE PROCEDURE for the DBA only: it takes a name and one script token, refuses a name
 * XDriver already resolves to a native procedure, and stores the name and script as a
 * SYS.PROCEDURES row.
 */
package app.sales;

import bd4.jdbc.XDriver;

import java.io.IOException;
import java.util.Iterator;

/**
 * Instrucción CREATE PROCEDURE nombre,? con el script del procedimiento como parámetro.
 */
public final class CreateViewStmt {
    public static void execute(DbSession conn, Iterator it) throws IOException {
        if (!conn.getUserName().equals("DBA")) throw new AccessDeniedException();
        String name = ((Token)it.next()).toString();
        Token script = (Token)it.next();
        if (it.hasNext()) throw new DuplicateAliasException();
        if (XDriver.getProcedure(name) != null) throw new DatabaseException("No se puede crear el procedimiento nativo: " + name);
        BaseStatement.insertCatalogRow(conn, "SYS.PROCEDURES", new Object[] {name, script.getObject()});
    }
}
