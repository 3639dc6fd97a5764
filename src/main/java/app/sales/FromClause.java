/*
 * Holds the tables of a FROM clause, both in insertion order for iteration and by index, and keyed
 * by alias for lookups.
 */
package app.sales;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class FromClause implements Iterable {
    private final HashMap tablesByAlias;
    private final ArrayList tableList;

    public FromClause() {
        tablesByAlias = new HashMap();
        tableList = new ArrayList();
    }

    public int size() {
        return tableList.size();
    }

    public void add(String alias, TableSchema table, Object object, TableRef ref) {
        // The entry's index is the number of aliases added before it, so the first table gets 0,
        // the second 1.
        TableEntry entry = new TableEntry(tablesByAlias.size(), alias, table, object, ref);

        // A repeated alias throws DuplicateAliasException and is not appended to the ordered list.
        if (tablesByAlias.put(alias, entry) != null) {
            throw new DuplicateAliasException
                    ("La referencia '" + alias + "' está repetida en la cláusula FROM.");
        }

        tableList.add(entry);
    }

    public TableEntry getTable(int i) {
        return (TableEntry) tableList.get(i);
    }

    public TableEntry getTableByAlias(String alias) {
        return (TableEntry) tablesByAlias.get(alias);
    }

    @Override
    public Iterator iterator() {
        return tableList.iterator();
    }
}
