package app.sales;

import java.io.IOException;

/**
 * Emisor de las filas del resultado de una sentencia hacia el cliente.
 *
 * <p>El cliente pide el resultado por bloques: en cada petición se llama a {@link #prepare} y a
 * {@link #transfer}, que lee las filas siguientes ({@link #fetch}) y las escribe ({@link #writeTo}).
 * Con una sola fila por mensaje ({@link #isSingle}) cada bloque lleva una fila.
 */
public abstract class ResultSender {
    /** Una fila por mensaje: el cursor se recorre a petición del cliente. */
    private final boolean single;
    private int fetchSize;

    protected ResultSender(boolean single) {
        this.single = single;
    }

    /** Número de filas que espera el cliente en cada bloque; 0 o menos, las que quepan en un tiempo. */
    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    protected final int getFetchSize() {
        return this.fetchSize;
    }

    protected final boolean isSingle() {
        return this.single;
    }

    /** Indica si es un cursor abierto que se puede volver a recorrer con otros parámetros. */
    public boolean isOpen() {
        return false;
    }

    public boolean isClosed() {
        return false;
    }

    public boolean isUpdatable() {
        return false;
    }

    public boolean isSeekable() {
        return true;
    }

    /** Se llama antes de cada bloque. */
    public void prepare() throws IOException {
    }

    /** Escribe el mensaje 7 con la descripción de las columnas. */
    public abstract void writeMetadata(Channel channel) throws IOException;

    /** Lee las filas del bloque siguiente. */
    public abstract void fetch() throws IOException;

    /** Escribe el mensaje 8 con las filas leídas. */
    public abstract void writeTo(DataInput2 in, Channel out) throws IOException;

    /** Indica si ya no quedan filas; las fuentes que lo anuncian dentro de sus filas dicen que no. */
    public boolean isDone() {
        return false;
    }

    public abstract void close();

    /** Envía el bloque siguiente. */
    public final void transfer(DataInput2 in, Channel out) throws IOException {
        fetch();
        writeTo(in, out);
    }

    /**
     * Tamaño en bytes del bloque siguiente: crece mientras los bloques tardan menos de medio segundo
     * en llenarse y baja si tardan más.
     * @param previous Tamaño del bloque anterior, 0 al empezar.
     * @param age Milisegundos desde el bloque anterior.
     */
    protected static int estimateBatchSize(int previous, int age) {
        if (previous <= 0) return 8192;
        if (age < 500) return Math.min(previous * 2, 1 << 20);
        return Math.max(previous / 2, 1024);
    }

    /** Tamaño de bloque cuando el buffer se ha llenado con {@code filled} bytes antes de lo previsto. */
    protected static int reduceBatchSize(int filled) {
        return Math.max(filled, 1024);
    }
}
