/*
 * Alters a table definition from a parsed command, or drops the table when only its name is given.
 * The caller must be the user named DBA. The current schema is copied into a TableSchema, and each
 * following change block is applied to that copy. A block's first token picks add (1), drop (33)
 * or type 3, and its second token picks the target. After every block has run, the schema is
 * finished and handed to the connection. addForeignKey checks the token layout of one drop block
 * and resolves the table it names.
 */
package app.sales;

import java.io.IOException;
import java.util.Iterator;

import lib.util.XArray;

/**
 * Modifica la definición de una tabla, o la elimina si no se indica ningún cambio.
 */
public final class AlterTable {
    public static void alterTable(DbSession conn, Iterator it) throws IOException {
        // Only the session user named DBA may run this; anyone else gets AccessDeniedException
        // before any token is read.
        if (!conn.getUserName().equals("DBA")) throw new AccessDeniedException();
        Token t = (Token)it.next();
        if (t.getType() != 60) throw new AssertionError();
        String tableID = (String)t.getObject();
        // A table name with no change blocks after it means a drop: the table is removed by name
        // and the method returns without loading its schema.
        if (!it.hasNext()) {
            conn.dropTableByName(tableID);
            return;
        }
        // Changes build up in this schema and reach the connection only through the alterTable
        // call after the loop, so an exception in any block skips that call.
        TableSchema schema = new TableSchema(conn.getSchema(tableID));
        // Tables whose owner is TMP are rejected with TableAlreadyExistsException, and tables
        // owned by SYS with AccessDeniedException.
        if (schema.getOwner().equals("TMP")) throw new TableAlreadyExistsException(schema.getQualifiedName());
        if (schema.getOwner().equals("SYS")) throw new AccessDeniedException();
        while (it.hasNext()) {
            // Each remaining element is one change block, read through its own iterator; the
            // handler below takes what it needs from it.
            Iterator sit = ((XArray)it.next()).iterator();
            t = (Token)sit.next();
            switch (t.getType()) {
            case 1: {
                t = (Token)sit.next();
                switch (t.getType()) {
                case 63: {
                    // A type 63 token carries an Integer position and is followed by the column
                    // name, so the column goes in at that position; a type 60 token names the
                    // column directly.
                    Integer pos = (Integer)t.getObject();
                    t = (Token)sit.next();
                    String name = (String)t.getObject();
                    CreateIndexStmt.addColumnAt(schema, pos, name, sit, true);
                    break;
                }
                case 60: {
                    CreateIndexStmt.addColumn(schema, (String)t.getObject(), sit, true);
                    break;
                }
                case 97: {
                    XArray pdef = (XArray)sit.next();
                    schema.addUniqueKey(pdef);
                    break;
                }
                case 45: {
                    XArray pkdef = (XArray)sit.next();
                    schema.addIndex(pkdef);
                    break;
                }
                case 36: {
                    CreateIndexStmt.execute(conn, schema, sit);
                    break;
                }
                default: throw new AssertionError();
                }
                break;
            }
            case 33: {
                t = (Token)sit.next();
                switch (t.getType()) {
                case 60: {
                    schema.dropColumn((String)t.getObject());
                    break;
                }
                case 45:
                case 97: {
                    XArray ukdef = (XArray)sit.next();
                    schema.dropKey(ukdef);
                    break;
                }
                case 36: {
                    addForeignKey(conn, schema, sit);
                    break;
                }
                default: throw new AssertionError();
                }
                break;
            }
            case 3: {
                t = (Token)sit.next();
                if (t.getType() != 60) throw new AssertionError();
                CreateIndexStmt.addColumn(schema, (String)t.getObject(), sit, false);
                break;
            }
            default: throw new AssertionError();
            }
            // Every handler must use up its whole block, so tokens left over after a handler
            // returns raise AssertionError.
            if (sit.hasNext()) throw new AssertionError();
        }
        // finish runs on the fully changed schema before the connection applies it in one
        // alterTable call.
        schema.finish();
        conn.alterTable(schema);
    }

    /**
     * @param conn Conexión con la base de datos
     * @param schema Definición de la tabla
     * @param sit Bloque de comandos
     */
    private static void addForeignKey(DbSession conn, TableSchema schema, Iterator sit) {
        Token t;
        t = (Token)sit.next();
        // The block must hold, in order, a type 51 token, an XArray of column arguments, a type 74
        // token and the referenced table name, with nothing after it; any other shape raises
        // AssertionError.
        if (t.getType() != 51) throw new AssertionError();
        XArray args = (XArray)sit.next();
        t = (Token)sit.next();
        if (t.getType() != 74) throw new AssertionError();
        // The referenced table is looked up through the connection, so its owner and name, rather
        // than the raw text, go to dropForeignKey.
        TableSchema ref = conn.getSchema(sit.next().toString());
        if (sit.hasNext()) throw new AssertionError();
        schema.dropForeignKey(args, ref.getOwner(), ref.getName());
    }
}
