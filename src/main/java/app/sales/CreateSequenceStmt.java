/*
 * Runs CREATE USER for the DBA only: it reads the upper-cased user name, an optional key and then
 * a token of type 83, followed by any number of column/value pairs. It stores the user as one
 * SYS.USERS row. Only on a plain catalog does it also register the user, key and group with the
 * session's UserManager.
 */
package app.sales;

import java.io.IOException;
import java.util.Iterator;

import lib.util.PasswordHash;
import lib.util.XArray;

/**
 * Instrucción CREATE USER nombre[,clave] SET NAME=...,USERGROUP=...,MAXCONN=...,EMAIL=...,DAYS2FA=...
 *
 * <p>La clave es el texto de la contraseña, sus 16 bytes ya cifrados (copias de seguridad) o NULL. Como en
 * ALTER USER, en un catálogo que no es simple sólo se guardan el usuario y su grupo.
 */
public final class CreateSequenceStmt {
    public static void execute(DbSession conn, Iterator it) throws IOException {
        if (!conn.getUserName().equals("DBA")) throw new AccessDeniedException();
        boolean plain = SchemaCatalog.isPlain(conn.getCatalogName());
        String user = ((Token)it.next()).toString().toUpperCase();
        Token t = (Token)it.next();
        byte[] password = null;
        // A first token not of type 83 is the key: a String is hashed with PasswordHash, and
        // anything else is taken as the stored bytes; without it the key stays null.
        if (t.getType() != 83) {
            Object v = t.getObject();
            password = v instanceof String ? PasswordHash.hash((String)v) : (byte[])v;
            t = (Token)it.next();
        }
        if (t.getType() != 83) throw new DuplicateAliasException();
        String name = null, group = null, email = null, data2fa = null;
        Integer days = null;
        int maxConn = 0;
        while (it.hasNext()) {
            XArray set = (XArray)it.next();
            Object value = ((Token)set.get(1)).getObject();
            switch (set.get(0).toString()) {
            case "NAME": name = (String)value; break;
            case "USERGROUP":
                if (value != null) group = ((String)value).toUpperCase();
                // The privilege is granted even for a null value, which leaves group as it was:
                // null unless an earlier USERGROUP pair set it.
                conn.grantPrivilege(user, group);
                break;
            case "MAXCONN": maxConn = ((Number)value).intValue(); break;
            case "EMAIL": email = (String)value; break;
            case "DAYS2FA": days = value == null ? null : Integer.valueOf(((Number)value).intValue()); break;
            case "DATA2FA": data2fa = (String)value; break;
            default: throw new DuplicateAliasException();
            }
        }
        // Both arrays follow the same column order, so a non-plain catalog gets only user and
        // group, with MAXCONN 0 and the rest null.
        Object[] row = plain ? new Object[] {user, password, name, group, Integer.valueOf(maxConn), email, days, data2fa}
                : new Object[] {user, null, null, group, Integer.valueOf(0), null, null, null};
        BaseStatement.insertCatalogRow(conn, "SYS.USERS", row);
        // The in-memory user list is filled only after the catalog row has been inserted.
        if (plain) {
            UserManager users = conn.getTracker();
            users.addUser(user, password, name, maxConn, email, days, data2fa);
            users.setUserGroup(user, group);
        }
    }
}
