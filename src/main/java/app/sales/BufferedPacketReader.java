package app.sales;

import java.io.IOException;

/**
 * Lectura con búfer de las peticiones y respuestas de una conexión: cada lectura del canal trae
 * lo que haya llegado, hasta llenar el búfer.
 */
public final class BufferedPacketReader extends DataInput2 {

  private final DataInput2 source;
  private final byte[] buffer = new byte[8192];
  private int position;
  private int limit;

  public BufferedPacketReader(DataInput2 source) {
    this.source = source;
  }

  @Override
  public int read() throws IOException {
    if (position == limit && !fill()) {
      return -1;
    }
    return buffer[position++] & 0xFF;
  }

  @Override
  public int read(byte[] data, int offset, int length) throws IOException {
    if (length == 0) {
      return 0;
    }
    if (position == limit && !fill()) {
      return -1;
    }
    int count = Math.min(length, limit - position);
    System.arraycopy(buffer, position, data, offset, count);
    position += count;
    return count;
  }

  private boolean fill() throws IOException {
    int count = source.read(buffer, 0, buffer.length);
    position = 0;
    limit = Math.max(count, 0);
    return count > 0;
  }

  /**
   * Los resultados pedidos por una conexión se envían fila a fila: el cursor queda abierto en el
   * servidor y el cliente pide cada fila (mensaje 8 con la fila, o sin ella al acabar).
   */
  public boolean isKeepOpen() {
    return true;
  }

  @Override
  public void close() throws IOException {
    source.close();
  }
}
