package app.sales;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;

/**
 * Instrucción CREATE TABLE, y las definiciones de columna y de clave ajena que comparte con ALTER TABLE.
 *
 * <pre>
 * CREATE TABLE [propietario.]nombre (columna tipo[(tamaño)] [NOT NULL] [DEFAULT valor],...
 *     [,PRIMARY KEY (columnas)] [,UNIQUE (columnas)] [,INDEX (columnas)]
 *     [,FOREIGN KEY (columnas) REFERENCES tabla [ON DELETE CASCADE|SET NULL|RESTRICT]])
 * </pre>
 * Las tablas cuyo nombre empieza por '#' son temporales de la sesión: no requieren ser DBA, se
 * enlazan sobre un fichero propio y duran hasta que la sesión crea otra del mismo nombre o se cierra.
 */
public final class CreateIndexStmt {
    public static void execute(DbSession conn, Iterator it) throws IOException {
        String name = ((Token)it.next()).toString();
        boolean temporary = name.charAt(0) == '#';
        if (!temporary && !conn.getUserName().equals("DBA")) throw new AccessDeniedException();
        int dot = name.indexOf('.');
        TableSchema schema = temporary ? new TableSchema("TMP", name, null)
                : dot == -1 ? new TableSchema("DBA", name, null) : new TableSchema(name.substring(0, dot), name.substring(dot + 1), null);
        while (it.hasNext()) {
            Iterator sit = ((XArray)it.next()).iterator();
            Token t = (Token)sit.next();
            switch (t.getType()) {
            case 60: addColumn(schema, t.toString(), sit, true); break;
            case 69:
                if (((Token)sit.next()).getType() != 51) throw new DuplicateAliasException();
                schema.setPrimaryKey((XArray)sit.next());
                break;
            case 97: schema.addUniqueKey((XArray)sit.next()); break;
            case 45: schema.addIndex((XArray)sit.next()); break;
            case 36: execute(conn, schema, sit); break;
            default: throw new DuplicateAliasException();
            }
            if (sit.hasNext()) throw new DuplicateAliasException();
        }
        schema.finish();
        if (temporary) {
            File dir = Files.createTempFile("BD4", ".tmp").toFile();
            dir.deleteOnExit();
            // A temporary table lasts until the session makes one of the same name again: a procedure that
            // makes its table on each run (a report run twice) gets it anew, not "Ya existe la tabla".
            if (conn.hasLinkedTable(name)) conn.unlinkTable(name);
            conn.linkTable(dir, schema);
        } else conn.createTable(schema);
    }

    /**
     * Añade una columna al final, o con {@code add} a {@code false} cambia el tipo de una existente.
     * @param sit Tipo, tamaño y modificadores de la columna.
     */
    public static void addColumn(TableSchema schema, String name, Iterator sit, boolean add) {
        if (add) addColumnAt(schema, Integer.valueOf(schema.getColumnCount()), name, sit, true);
        else {
            ColumnType type = new ColumnType(sit);
            ColumnDef column = schema.findColumn(name);
            column.changeType(type.jdbcType, type.size, type.nullable, type.defaultText);
        }
    }

    /** Añade una columna en la posición dada. */
    public static void addColumnAt(TableSchema schema, Integer pos, String name, Iterator sit, boolean add) {
        if (schema.hasColumn(name)) throw new DatabaseException("La columna '" + name + "' ya existe en " + schema.getQualifiedName());
        ColumnType type = new ColumnType(sit);
        schema.addColumn(name, (short)Math.min(pos.intValue(), schema.getColumnCount()), null, (short)type.jdbcType, type.size, type.nullable, type.defaultText);
    }

    /**
     * Añade una clave ajena: KEY (columnas) REFERENCES tabla [ON DELETE CASCADE|SET NULL|RESTRICT].
     */
    public static void execute(DbSession conn, TableSchema schema, Iterator sit) {
        if (((Token)sit.next()).getType() != 51) throw new DuplicateAliasException();
        XArray columns = (XArray)sit.next();
        if (((Token)sit.next()).getType() != 74) throw new DuplicateAliasException();
        // The referenced table must already exist, except a table that refers to itself.
        String refName = sit.next().toString();
        TableSchema ref = refName.equals(schema.getName()) || refName.equals(schema.getQualifiedName()) ? schema : conn.getSchema(refName);
        char rule = 'R';
        if (sit.hasNext()) {
            if (((Token)sit.next()).getType() != 65 || ((Token)sit.next()).getType() != 29) throw new DuplicateAliasException();
            int action = ((Token)sit.next()).getType();
            if (action == 17) rule = 'C';
            else if (action == 83 && ((Token)sit.next()).getType() == 62) rule = 'N';
            else if (action != 75) throw new DuplicateAliasException();
        }
        schema.addForeignKey(columns, ref.getOwner(), ref.getName(), rule);
    }

    /** Tipo de una columna leído de su definición. */
    private static final class ColumnType {
        int jdbcType;
        int size;
        boolean nullable = true;
        String defaultText;

        ColumnType(Iterator sit) {
            String name = sit.next().toString();
            if (name.equals("LONG")) name += " " + sit.next();
            switch (name) {
            case "CHAR": this.jdbcType = Types.CHAR; this.size = 1; break;
            case "NCHAR": this.jdbcType = Types.NCHAR; this.size = 1; break;
            case "LONG CHAR": this.jdbcType = Types.LONGVARCHAR; break;
            case "LONG NCHAR": this.jdbcType = Types.LONGNVARCHAR; break;
            case "LONG BINARY": this.jdbcType = Types.LONGVARBINARY; break;
            case "BINARY": this.jdbcType = Types.BINARY; break;
            case "DECIMAL": this.jdbcType = Types.DECIMAL; this.size = JdbcTypes.defaultScale(Types.DECIMAL); break;
            case "INTEGER": this.jdbcType = Types.INTEGER; break;
            case "SMALLINT": this.jdbcType = Types.SMALLINT; break;
            case "TINYINT": this.jdbcType = Types.TINYINT; break;
            case "BIGINT": this.jdbcType = Types.BIGINT; break;
            case "BIT": this.jdbcType = Types.BIT; break;
            case "DATE": this.jdbcType = Types.DATE; break;
            case "TIME": this.jdbcType = Types.TIME; break;
            case "BLOB": this.jdbcType = Types.BLOB; break;
            default: throw new InvalidColumnTypeException("Tipo de columna desconocido: " + name);
            }
            while (sit.hasNext()) {
                Object next = sit.next();
                if (next instanceof XArray) {
                    this.size = ((Integer)((Token)((XArray)next).get(0)).getObject()).intValue();
                    continue;
                }
                Token t = (Token)next;
                if (t.getType() == 61 && ((Token)sit.next()).getType() == 62) this.nullable = false;
                else if (t.getType() == 62) this.nullable = true;
                else if (t.getType() == 60 && t.toString().equals("DEFAULT")) this.defaultText = ((Token)sit.next()).toString();
                else throw new DuplicateAliasException();
            }
        }
    }

    /**
     * Guarda en el catálogo una tabla nueva cuyos árboles ya existen: sus filas de SYS.TABLES,
     * SYS.COLUMNS, SYS.TREES, SYS.COLSTREES, SYS.INDEXES y SYS.FOREIGNKEYS, con las páginas de
     * sus árboles (roots: la de filas en la cuenta y la del árbol i en el valor i). Las filas van
     * por el diario y se confirman juntas; en modo exclusivo se escriben directamente.
     */
    static void createIndexes(DbSession conn, TableSchema schema, IntVector roots) throws IOException {
        String owner = schema.getOwner();
        String name = schema.getName();
        writeCatalogRow(conn, "SYS.TABLES", "CREATOR", owner, "NAME", name,
                "REMARKS", schema.getRemarks(), "POSITION", roots.getCount());
        for (int i = 0; i < schema.getColumnCount(); i++) {
            ColumnDef column = schema.getColumn(i);
            writeCatalogRow(conn, "SYS.COLUMNS", "CREATOR", owner, "TBNAME", name,
                    "NAME", column.getName(), "COLSEQ", (short) i, "REMARKS", column.getRemarks(),
                    "COLTYPE", (short) column.getTypeCode(), "LENGTH", column.getScale(),
                    "NULLS", column.isNullable(), "DEFVALUE", column.getDefaultString());
        }
        for (int i = 0; i < schema.getIndexCount(); i++) {
            ColumnList tree = schema.getIndex(i);
            writeCatalogRow(conn, "SYS.TREES", "CREATOR", owner, "TBNAME", name,
                    "TREESEQ", (short) i, "ISUNIQUE", tree.isUnique(), "COLCOUNT", (short) tree.size(),
                    "POSITION", roots.getValue(i));
            for (int c = 0; c < tree.size(); c++) {
                writeCatalogRow(conn, "SYS.COLSTREES", "CREATOR", owner, "TBNAME", name,
                        "TREESEQ", (short) i, "COLSEQ", (short) c, "COLNAME", tree.getColumnName(c),
                        "COLASC", tree.isAscending(c));
            }
            IndexDef index = schema.getIndexInfo(i);
            if (index != null) {
                writeCatalogRow(conn, "SYS.INDEXES", "CREATOR", owner, "TBNAME", name,
                        "NAME", index.getName(), "ISUNIQUE", index.isUnique(),
                        "COLCOUNT", (short) index.getColumnCount(), "TREESEQ", (short) i);
            }
        }
        for (int i = 0; i < schema.getForeignKeyCount(); i++) {
            ForeignKey key = schema.getForeignKey(i);
            String referenced = key.getReferencedTable();
            int dot = referenced.indexOf('.');
            writeCatalogRow(conn, "SYS.FOREIGNKEYS", "CREATOR", owner, "TBNAME", name,
                    "NAME", key.getName(), "REFCREATOR", referenced.substring(0, dot),
                    "REFTBNAME", referenced.substring(dot + 1), "ONDELETE", key.getDeleteRule(),
                    "COLCOUNT", (short) key.getColumnCount(), "TREESEQ", (short) key.getColumns().getNumber());
        }
        if (!conn.isExclusive()) conn.rollbackTransaction(true);
    }

    /** Añade una fila a una tabla del catálogo; los valores van por pares columna, valor. */
    private static void writeCatalogRow(DbSession conn, String sysTable, Object... values) throws IOException {
        TableSession table = conn.openTable(sysTable);
        TableSchema schema = table.getSchema();
        Row row = new Row(schema);
        for (int i = 0; i < values.length; i += 2) row.setValue(schema.columnIndex((String)values[i]), values[i + 1]);
        if (conn.isExclusive()) table.insert(row);
        else conn.writeRow(table, row);
    }
}
