package app.sales;

import java.io.IOException;
import java.util.Iterator;

/**
 * Instrucción LOCK TABLE tabla|* IN EXCLUSIVE|SHARED MODE.
 *
 * <p>El bloqueo queda en la pila de la sesión hasta el final de la transacción. Con '*' se bloquea la
 * base de datos entera: en exclusiva con el bloqueo de la base de datos, compartida tabla a tabla.
 */
public final class GrantStatement {
    public static void execute(DbSession conn, Iterator it) throws IOException {
        Token table = (Token)it.next();
        boolean exclusive = ((Token)it.next()).getType() == 34;
        if (it.hasNext()) throw new DuplicateAliasException();
        if (table.getType() == 86) conn.freeze(exclusive);
        else conn.releaseLock(conn.lockTable(table.toString(), exclusive));
    }
}
