package app.sales;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Archivo WAL.dat abierto: se escribe siempre al final a través de un búfer ({@link #output()}) y
 * se lee desde cualquier posición ({@link #readAt(long)}); {@link #position()} es dónde terminó la
 * última lectura. Con la caché de escritura desactivada cada volcado llega además al disco.
 */
public final class WalChannel {
  private static volatile boolean writeCache = true;

  private final RandomAccessFile file;
  private final ByteBuf pending = new ByteBuf();
  private final Output output = new Output();
  private Reader reader;

  public WalChannel(File path) throws IOException {
    this.file = new RandomAccessFile(path, "rw");
  }

  /** Activa o desactiva la caché de escritura de todos los WAL. */
  public static void setWriteCache(boolean enabled) {
    writeCache = enabled;
  }

  public Channel output() {
    return output;
  }

  /** Longitud del WAL contando lo pendiente de volcar. */
  public long length() throws IOException {
    return file.length() + pending.size();
  }

  /** Lector desde la posición dada. */
  public DataInput2 readAt(long position) throws IOException {
    output.flush();
    reader = new Reader(position);
    return reader;
  }

  /** Posición siguiente a lo leído por el último lector. */
  public long position() {
    return reader == null ? 0 : reader.position;
  }

  /** Corta el WAL en la posición dada. */
  public void truncate(long position) throws IOException {
    output.flush();
    file.setLength(position);
  }

  /** Fuerza lo escrito al disco. */
  public void force() throws IOException {
    output.flush();
    file.getFD().sync();
  }

  public void close() throws IOException {
    output.flush();
    file.close();
  }

  private final class Output extends Channel {
    @Override
    public void write(int value) {
      pending.write(value);
    }

    @Override
    public void write(byte[] data, int offset, int length) {
      pending.write(data, offset, length);
    }

    @Override
    public void flush() throws IOException {
      if (pending.size() > 0) {
        file.seek(file.length());
        file.write(pending.array(), 0, pending.size());
        pending.clear();
        if (!writeCache) {
          file.getFD().sync();
        }
      }
    }
  }

  /** Lector con búfer desde una posición del archivo. */
  private final class Reader extends DataInput2 {
    long position;
    private final byte[] buffer = new byte[8192];
    private long bufferStart;
    private int bufferLength;

    Reader(long position) {
      this.position = position;
    }

    /** Deja en el búfer el byte de position, o indica que no hay más. */
    private boolean fill() throws IOException {
      if (position >= bufferStart && position < bufferStart + bufferLength) {
        return true;
      }
      file.seek(position);
      bufferStart = position;
      bufferLength = Math.max(file.read(buffer), 0);
      return bufferLength > 0;
    }

    @Override
    public int read() throws IOException {
      if (!fill()) {
        return -1;
      }
      return buffer[(int) (position++ - bufferStart)] & 0xFF;
    }

    @Override
    public int read(byte[] target, int offset, int length) throws IOException {
      if (!fill()) {
        return -1;
      }
      int start = (int) (position - bufferStart);
      int count = Math.min(length, bufferLength - start);
      System.arraycopy(buffer, start, target, offset, count);
      position += count;
      return count;
    }
  }
}
