/*
 * Holds a B-tree index row: its column values, laid out by a ColumnList, plus the ID of the row it
 * points to. Constructors fill the values from a cursor row, another index row, a map of leading
 * column values or a serialized stream, and most leave the row frozen. A frozen row rejects value
 * and row-ID changes, so it can be ordered, hashed and written. The same state field marks
 * mutability and caches the hash code. Ordering compares columns in layout order, inverting
 * descending columns, and for non-unique layouts breaks ties by row ID.
 */
package app.sales;

import java.io.IOException;
import java.util.HashMap;

/**
 * Define una fila dentro de un árbol B. Las filas contienen sus valores junto con el ID de fila
 * asocidado.
 */
public final class IndexRow extends Tuple implements Comparable {
    // ID de fila asociado.
    private int rowId;

    // Estado de la fila: 0 si es mutable, 1 si es inmutable sin hash code calculado; cualquier
    // otro valor es el hash code ya calculado.
    private int state;

    public IndexRow(ColumnList layout) {
        super(layout);
    }

    /**
     * Copia la fila especificada, incluido su ID de fila.
     */
    public IndexRow(IndexRow row) {
        super(row);
        // Only a still-mutable row may be copied; the copy is frozen.
        assert row.state == 0;
        rowId = row.rowId;
        state = 1;
    }

    public IndexRow(ColumnList layout, Row prev) {
        this(layout, 0, prev);
    }

    public IndexRow(ColumnList layout, int rowId, Row cursor) {
        super(layout, false);
        this.rowId = rowId;
        int length = layout.size();
        for (int i = 0; i < length; ++i) {
            // Each value is fetched from the cursor using the layout column's type.
            setValue(i, cursor.getValue(layout.getColumnType(i)));
        }
        state = 1;
    }

    public IndexRow(ColumnList layout, Row prev, ColumnList prevLayout) {
        super(layout, false);
        int length = layout.size();
        for (int i = 0; i < length; ++i) {
            setValue(i, prev.getValue(prevLayout.getColumnType(i)));
        }
        state = 1;
    }

    public IndexRow(ColumnList layout, DataInput2 spec, boolean clustered) throws IOException {
        super(layout, spec);
        // The row ID is present in the stream only for clustered (leaf) rows or non-unique
        // layouts, mirroring the condition in writeTo.
        if (clustered || !layout.isUnique()) {
            rowId = spec.readId();
        }
        state = 1;
    }

    public IndexRow(ColumnList layout, HashMap map) {
        super(layout, false);
        int length = layout.size();
        int mapLength = map.size();
        // The map must name exactly the first map.size() columns of the layout; for layout (a, b,
        // c), map {a, b} is accepted and c is filled below.
        if (length < mapLength) {
            throw new AssertionError("La tabla hash no define las primeras columnas del índice.");
        }

        for (int i = 0; i < mapLength; ++i) {
            String columnName = layout.getColumnName(i);
            if (!map.containsKey(columnName)) {
                throw new AssertionError
                        ("La tabla hash no define las primeras columnas del índice.");
            }
            setValue(i, map.get(columnName));
        }

        for (int i = mapLength; i < length; ++i) {
            // Columns not given by the map are filled per direction: null for ascending columns,
            // NullSentinel.VALUE for descending ones.
            setValue(i, layout.getColumnDef(i).isAscending() ? null : NullSentinel.VALUE);
        }
        state = 1;
    }

    public IndexRow(ColumnList layout, IndexRow row) {
        super(layout, row);
        int length = layout.size();
        // Only columns beyond the source row's width get filled, and only descending ones, with
        // NullSentinel.VALUE.
        for (int i = Math.min(length, row.valueCount()); i < length; ++i) {
            if (!layout.getColumnDef(i).isAscending()) {
                setValue(i, NullSentinel.VALUE);
            }
        }
        state = 1;
    }

    public void writeTo(Channel out, boolean clustered) throws IOException {
        assert state != 0;
        super.write(out);
        if (clustered || !getLayout().isUnique()) {
            out.writeId(rowId);
        }
    }

    public int valueCount() {
        return getLayout().size();
    }

    @Override
    public void setValue(int columnIndex, Object value) {
        assert state == 0;
        super.setValue(columnIndex, value);
    }

    @Override
    public void copyValue(Tuple tuple, int position) {
        assert state == 0;
        super.copyValue(tuple, position);
    }

    public String getColumnName(int index) {
        return getLayout().getColumnName(index);
    }

    public int getColumnType(int index) {
        return getLayout().getColumnType(index);
    }

    public boolean matchesRow(IndexRow row) {
        // Compares just as many leading values as the argument row's layout has.
        return matchesFirst(row, row.valueCount());
    }

    public boolean matchesFirst(IndexRow row, int count) {
        for (int i = 0; i < count; ++i) {
            if (!valueEquals(row, i)) {
                return false;
            }
        }
        return true;
    }

    public boolean matches(Row cursor) {
        ColumnList layout = getLayout();
        int length = layout.size();
        for (int i = 0; i < length; ++i) {
            if (!hasValue(i, cursor.getValue(layout.getColumnType(i)))) {
                return false;
            }
        }
        return true;
    }

    public int compareRows(IndexRow row) {
        if (this == row) {
            return 0;
        }

        ColumnList layout = getLayout();
        assert layout == row.getLayout();

        int length = layout.size();
        for (int i = 0; i < length; ++i) {
            int result;
            if ((result = compareValue(row, i)) != 0) {
                // Invierte las columnas descendentes.
                return layout.getColumnDef(i).isAscending() ? result : -result;
            }
        }

        // Equal values tie at 0 for unique layouts; otherwise the row IDs decide, so rows with IDs
        // 3 and 7 compare as -1.
        return layout.isUnique() ? 0 : Integer.compare(rowId, row.rowId);
    }

    @Override
    public boolean equals(Object value) {
        if (this == value) {
            return true;
        }
        if (!(value instanceof IndexRow)) {
            return false;
        }
        IndexRow row = (IndexRow) value;
        // Rows from different layout objects are never equal, even with the same values.
        return getLayout() == row.getLayout() && compareRows(row) == 0;
    }

    @Override
    public int hashCode() {
        // El hash code se calcula una vez y se guarda en state.

        if (state == 0 || state == 1) {
            // Calling this on a mutable row also freezes it, since state becomes nonzero and
            // setValue then fails its assertion.
            state = super.hashCode();

            // Avoid sentinel state values.
            if (state == 0 || state == 1) {
                // A real hash of 0 or 1 would read back as a mutability flag, so it is stored as
                // -1 instead.
                state = -1;
            }
        }

        return state;
    }

    /** Completa una clave parcial y la deja lista para buscar y bloquear con ella. */
    @Override
    public void complete() {
        super.complete();
        // Resetting state to 1 drops any hash cached before completion, so hashCode recomputes it
        // from the completed values.
        state = 1;
    }

    public void freeze() {
        assert state == 0;
        state = 1;
    }

    public boolean isFrozen() {
        return state != 0;
    }

    public void setRowId(int rowId) {
        assert state == 0;
        this.rowId = rowId;
    }

    public int getRowId() {
        return rowId;
    }

    public int getKeyCount() {
        return getLayout().getNumber();
    }

    public ColumnList getLayout() {
        return (ColumnList) getDescriptor();
    }

    @Override
    public String toString() {
        return formatWith(new ValueFormatter());
    }

    /**
     * Formatea los valores de la fila usando el formateador dado.
     */
    public String formatWith(ValueFormatter formatter) {
        StringBuilder b = new StringBuilder();

        int length = valueCount();
        for (int i = 0; i < length; ++i) {
            b.append(", ").append(formatValue(formatter, i));
        }

        // Drops the leading ", " added before the first value; a row with no values formats as "".
        return b.length() < 2 ? "" : b.substring(2);
    }

    @Override
    public int compareTo(Object obj) {
        return compareRows((IndexRow) obj);
    }
}
