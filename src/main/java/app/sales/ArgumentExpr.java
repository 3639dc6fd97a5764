package app.sales;

import java.io.IOException;
import java.io.InputStream;

/**
 * Un BLOB que viaja aparte de los demás valores: el de una fila de un procedimiento, que se envía
 * detrás de la fila, o el de un argumento de CALL, que el cliente envía detrás de la petición.
 */
public final class ArgumentExpr {
    private final InputStream data;

    public ArgumentExpr(InputStream data) {
        this.data = data;
    }

    /** El valor del argumento: los bytes que siguen en la petición. */
    public Object evaluate(DataInput2 in, Channel out) {
        try {
            return in.readData();
        } catch (IOException e) {
            throw new DatabaseException(e);
        }
    }

    /** Envía el contenido detrás de la fila. */
    public void writeTo(DataInput2 in, Channel out) throws IOException {
        try (InputStream source = this.data) {
            out.writeData(source.readAllBytes());
        }
    }
}
