package bd4.jdbc;

import lib.util.XArray;

/**
 * Sentencia que hace filas de un tipo: setValues da los valores, en el orden de las columnas, y
 * getRow devuelve la fila con cada valor convertido al tipo de su columna.
 */
public class RowStatement implements AutoCloseable {
    private final SQLRowType type;
    private SQLRow row;

    public RowStatement(SQLRowType type) {
        this.type = type;
    }

    public void setValues(XArray values) {
        SQLRow next = new SQLRow(this.type);
        for (int i = 0; i < values.size(); i++) {
            next.set(i + 1, values.get(i));
        }
        this.row = next;
    }

    public SQLRow getRow() {
        return this.row;
    }

    @Override
    public void close() {
        this.row = null;
    }
}
