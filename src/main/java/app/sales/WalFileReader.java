package app.sales;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.file.Files;
import java.io.File;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

/**
 * Lee seguidos los WAL archivados de una base (wal/WAL_*.dat y .gz, en orden de nombre), sin la
 * cabecera de cada archivo (número mágico 3028 y versión 3). El final de un archivo se lee como
 * fin de datos; {@link #hasMore()} pasa al siguiente.
 */
final class WalFileReader extends DataInput2 {
    private final File[] files;
    private int next;
    private PushbackInputStream current;

    WalFileReader(File[] files) {
        this.files = files.clone();
        Arrays.sort(this.files);
    }

    /**
     * Si quedan registros: en el archivo abierto, o en alguno de los siguientes. Un archivo sin
     * más bytes, o que no se puede leer, se cierra y se abre el siguiente.
     */
    boolean hasMore() {
        while (true) {
            try {
                if (current != null) {
                    int b = current.read();
                    if (b >= 0) {
                        current.unread(b);
                        return true;
                    }
                    current.close();
                    current = null;
                }
                if (next == files.length) {
                    return false;
                }
                open(files[next++]);
            } catch (IOException ex) {
                System.out.println("WAL ilegible: " + files[next - 1] + ": " + ex);
                if (current != null) {
                    try {
                        current.close();
                    } catch (IOException ignored) {
                    }
                }
                current = null;
            }
        }
    }

    private void open(File file) throws IOException {
        InputStream in = Files.newInputStream(file.toPath());
        if (file.getName().endsWith(".gz")) {
            try {
                in = new GZIPInputStream(in);
            } catch (IOException ex) {
                in.close();
                throw ex;
            }
        }
        current = new PushbackInputStream(in);
        if (readShort() != 3028 || readShort() != 3) {
            // Not a WAL: nothing of it is read.
            current.close();
            current = null;
        }
    }

    @Override
    public int read() throws IOException {
        return current == null ? -1 : current.read();
    }

    @Override
    public int read(byte[] data, int offset, int length) throws IOException {
        return current == null ? -1 : current.read(data, offset, length);
    }

    @Override
    public void close() throws IOException {
        if (current != null) {
            current.close();
            current = null;
        }
        next = files.length;
    }
}
