package app.sales;

import java.io.IOException;
import java.util.Iterator;

/**
 * Instrucción REVOKE SELECT|INSERT|UPDATE|DELETE[(columnas)],... ON tabla FROM usuario.
 */
public final class SetGroupStatement {
    public static void execute(DbSession conn, Iterator it) throws IOException {
        RevokeStatement.change(conn, it, false);
    }
}
