/*
 * Turns a column reference string into its table name, column name, SQL type, column position and
 * table index, looking the names up in a FROM clause's table entries. A reference with a dot is
 * split into table alias and column. A bare name is first tried as a column of the given or
 * current table, then as an alias of a one-column table. Any reference that resolves to no table
 * ends in a ColumnAccessException.
 */
package app.sales;

class ColumnRef {
    private final String text;
    final String tableName;
    final String columnName;
    final int sqlType;
    final int scale;  // Posición o escala
    final int tableIndex;

    ColumnRef(String currentTable, TableSchema t, FromClause tables, String ref) {
        text = ref;

        // The split uses the last dot, so "a.b.c" gives table "a.b" and column "c".
        int idx = ref.lastIndexOf('.');

        if (idx == -1) {
            // No table specified; assume current table.
            if (t == null) {
                // With no schema given, the current table's schema is looked up by its alias in
                // the FROM clause.
                t = tables.getTableByAlias(currentTable).schema;
            }

            if (t.hasColumn(ref)) {
                tableName = currentTable;
                columnName = ref;
                ColumnDef column = t.findColumn(ref);
                sqlType = column.getType();
                scale = column.getPosition();
                tableIndex = 0;
            } else {
                // Treat the reference as a table alias with exactly one column.
                TableEntry tableInfo = tables == null ? null : tables.getTableByAlias(ref);

                // The alias fallback only accepts a table with exactly one column, whose single
                // column becomes the referenced one.
                if (tableInfo == null || tableInfo.schema.getColumnCount() == 0
                        || tableInfo.schema.getColumnCount() != 1) {
                    // throwNoAccess always throws, so the assignments below never run with a null
                    // tableInfo.
                    throwNoAccess(ref);
                }

                tableName = ref;
                columnName = tableInfo.schema.getColumn(0).getName();
                ColumnDef column = tableInfo.schema.getColumn(0);
                sqlType = column.getType();
                scale = column.getPosition();
                tableIndex = tableInfo.index;
            }
        } else {
            tableName = ref.substring(0, idx);
            columnName = ref.substring(idx + 1);

            TableEntry tableInfo = tables.getTableByAlias(tableName);
            if (tableInfo == null) {
                throwNoAccess(ref);
            }

            // A qualified reference takes its table index from the FROM entry, unlike the
            // bare-column case, which always uses 0.
            ColumnDef column = tableInfo.schema.getColumn(tableInfo.schema.columnIndex(columnName));
            sqlType = column.getType();
            scale = column.getPosition();
            tableIndex = tableInfo.index;
        }
    }

    @Override
    public final String toString() {
        return text;
    }

    private void throwNoAccess(String ref) {
        throw new ColumnAccessException("No se puede acceder a la columna '" + ref + "'.");
    }
}
