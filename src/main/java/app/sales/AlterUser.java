/*
 * Applies ALTER USER changes to a row of SYS.USERS and mirrors them in the session's UserManager.
 * The command gives the user name, an optional value that sets oldGroup, then one block per column
 * assignment. Outside exclusive mode the row is locked after a checkpoint, and the finally block
 * rolls back to the start. Permissions are checked before any column is changed. Each column value
 * is written into a copy of the row, which is then stored. Password and group changes reach the
 * tracker only after the row is written.
 */
package app.sales;

import java.io.IOException;
import java.util.Iterator;

import lib.util.PasswordHash;
import lib.util.TextUtil;
import lib.util.XArray;

/**
 * Instrucción ALTER USER ... de la sesión de usuario.
 */
public final class AlterUser {
    /**
     * @param conn Conexión con la base de datos
     * @param it Bloque de comandos
     * @throws IOException Error de entrada/salida
     * @throws AccessDeniedException No se permiten las operaciones
     */
    public static void applyUserChanges(DbSession conn, Iterator it) throws IOException {
        boolean passChanged = false;
        boolean groupChanged = false;
        byte[] newPass = null;
        String newGroup = null;
        // When the catalog is not plain, tracker calls are skipped and most column values are
        // stored as null (MAXCONN as 0).
        boolean canChangeEncoding = SchemaCatalog.isPlain(conn.getCatalogName());
        TableSession users = conn.openTable("SYS.USERS");
        TableSchema usersSchema = users.getSchema();
        boolean isExclusive = conn.isExclusive();
        Token tid = (Token)it.next();
        assert tid.getType() == 60;
        // The name is upper-cased, so both the key lookup and the comparisons with DBA use the
        // upper-case form.
        String user = tid.toString().toUpperCase();
        String oldGroup = null;
        String oldPass = null;
        tid = (Token)it.next();
        // Types 15 and 68 carry a value that TextUtil.format turns into oldGroup; 62 and 83 leave
        // oldGroup null; any other type raises DuplicateAliasException.
        switch (tid.getType()) {
        case 15:
        case 68: {
            Object v = tid.getObject();
            oldGroup = TextUtil.format(v);
            break;
        }
        case 62:
        case 83:
            break;
        default: throw new DuplicateAliasException();
        }
        // Unless the second token was type 83, one more token must follow, and it should be type
        // 83; only an assert checks this.
        if (tid.getType() != 83) {
            tid = (Token)it.next();
            assert tid.getType() == 83;
        }
        assert it.hasNext();
        // The one-column primary key holds the user name and is frozen before it is used for the
        // lock and the lookup.
        IndexRow rowPK = new IndexRow(usersSchema.getPrimaryKey().getColumns());
        rowPK.setValue(0, user);
        rowPK.freeze();
        int rid;
        DbHandle exLock = null;
        try {
            // Outside exclusive mode, the session must have no pending transaction and a
            // checkpoint is taken before the row is locked by key.
            if (!isExclusive) {
                conn.requireNoPendingTx();
                conn.checkpointNow();
                exLock = users.lockRow(true, rowPK);
            }
            rid = users.findRowId(rowPK);
            Row eliminated = users.readRow(rid);
            if (eliminated == null) throw new MissingKeyException();
            Row newRow = new Row(eliminated);
            String self = conn.getUserName();
            UserManager query = conn.getTracker();
            // DBA may alter any user, but altering DBA itself needs oldGroup. Any other user may
            // alter only their own row and only with oldGroup set: SCOTT altering SCOTT with no
            // oldGroup gets AccessDeniedException.
            if (self.equals("DBA")) {
                if (user.equals("DBA") && oldGroup == null) throw new AccessDeniedException();
            } else if (!self.equals(user) || oldGroup == null) throw new AccessDeniedException();
            // The privilege for oldGroup is revoked before any column block runs.
            if (oldGroup != null) conn.revokePrivilege(user, oldGroup);
            while (it.hasNext()) {
                Iterator sit = ((XArray)it.next()).iterator();
                tid = (Token)sit.next();
                assert tid.getType() == 60;
                String colName = tid.toString();
                Object value = null;
                tid = (Token)sit.next();
                // Types 15, 63 and 68 supply the new value; type 62 leaves it null.
                switch (tid.getType()) {
                case 15:
                case 63:
                case 68:
                    value = tid.getObject();
                    break;
                case 62:
                    break;
                default: throw new DuplicateAliasException();
                }
                switch (colName) {
                case "EMAIL": {
                    if (canChangeEncoding) query.setEmail(user, (String)value);
                    else value = null;
                    break;
                }
                case "DAYS2FA": {
                    if (canChangeEncoding) query.setDays2fa(user, (Integer)value);
                    else value = null;
                    break;
                }
                // Only DBA may set ADDR2FA. A null value resets the user's sequences, and any
                // other value is replaced by the code from issue2faCode. The result is stored in
                // the DATA2FA column.
                case "ADDR2FA":
                    if (!self.equals("DBA")) throw new AccessDeniedException();
                    if (canChangeEncoding) {
                        if (value == null) query.resetSequences(conn, user);
                        else value = query.issue2faCode(conn, user, (String)value, false);
                    } else value = null;
                    colName = "DATA2FA";
                    break;
                case "PASSWORD":
                    // passChanged follows the catalog flag even when the value is null. A null
                    // password may be set only by DBA, and never for DBA itself.
                    passChanged = canChangeEncoding;
                    if (value == null) {
                        if (self.equals("DBA")) {
                            if (user.equals("DBA")) throw new AccessDeniedException();
                        } else throw new AccessDeniedException();
                        break;
                    } else {
                        // When DBA changes its own password, the plain text is kept in oldPass for
                        // the key-saving step after the loop.
                        if (self.equals("DBA") && user.equals("DBA")) oldPass = (String)value;
                        if (value instanceof String) {
                            // A String value is hashed, and the hash is stored in the row only
                            // when the catalog is plain.
                            newPass = PasswordHash.hash((String)value);
                            value = canChangeEncoding ? newPass : null;
                        }
                        break;
                    }
                case "NAME":
                    if (!canChangeEncoding) value = null;
                    break;
                case "MAXCONN":
                    if (self.equals("DBA") && !user.equals("DBA")) {
                        if (canChangeEncoding) query.setMaxConnections(user, ((Integer)value).intValue());
                        else value = 0;
                        break;
                    } else throw new AccessDeniedException();
                case "USERGROUP": {
                    if (self.equals("DBA") && !user.equals("DBA")) {
                        groupChanged = true;
                        // The group is upper-cased and remembered in newGroup; grantPrivilege is
                        // called with it even when it is null.
                        if (value != null) value = newGroup = ((String)value).toUpperCase();
                        conn.grantPrivilege(user, (String)value);
                        break;
                    } else throw new AccessDeniedException();
                }
                default: throw new DuplicateAliasException();
                }
                // The column is found by name, so ADDR2FA values land in DATA2FA because colName
                // was changed above.
                newRow.setValue(usersSchema.columnIndex(colName), value);
                assert !sit.hasNext();
            }
            // For DBA changing its own password, the plain text goes to AccessManager.saveKey and
            // the row's PASSWORD column is cleared. Because oldPass is then non-null, setPassword
            // is not called below.
            if (self.equals("DBA") && user.equals("DBA") && oldPass != null) {
                AccessManager.saveKey(oldPass);
                newRow.setValue(usersSchema.columnIndex("PASSWORD"), null);
            }
            // Moving a user into group DBA deletes that user's existing grants.
            if (groupChanged && "DBA".equals(newGroup)) DropUser.deleteUserGrants(conn, user);
            // In exclusive mode the row is updated directly; otherwise it goes through the
            // connection and then rollbackTransaction(true) is called.
            if (isExclusive) users.updateRow(rid, eliminated, newRow);
            else {
                conn.updateRow(users, rid, eliminated, newRow);
                conn.rollbackTransaction(true);
            }
            if (passChanged && oldPass == null) query.setPassword(user, newPass);
            if (groupChanged) query.setUserGroup(user, newGroup);
        } finally {
            if (exLock != null) exLock.release();
            if (!isExclusive) conn.rollbackToStart();
        }
    }
}
