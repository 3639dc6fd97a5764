package app.sales;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lectura de una copia de seguridad BD4 (ya descomprimida) o de un script de usuarios: enteros,
 * líneas escritas con {@link Channel#writeLine(String)} y filas (Row).
 */
final class BackupReader extends DataInput2 {
    private final InputStream in;

    BackupReader(InputStream in) {
        this.in = in;
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] data, int offset, int length) throws IOException {
        return in.read(data, offset, length);
    }

    void readFully(byte[] data) throws IOException {
        readFully(data, 0, data.length);
    }

    String readLine() throws IOException {
        String line = readString();
        if (line == null) {
            throw new IOException("Línea nula en la copia de seguridad.");
        }
        return line;
    }

    /** Tras la última tabla la copia se acaba: EOFException si no queda nada por leer. */
    void checkTrailer() throws IOException {
        if (in.read() < 0) {
            throw new EOFException();
        }
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
