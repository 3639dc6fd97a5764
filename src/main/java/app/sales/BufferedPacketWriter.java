package app.sales;

import java.io.IOException;

/**
 * Escritura con búfer de las peticiones y respuestas de una conexión: lo escrito sale junto al
 * llamar a flush, o al llenarse el búfer.
 */
public final class BufferedPacketWriter extends Channel {

  private final Channel target;
  private final byte[] buffer = new byte[8192];
  private int count;

  public BufferedPacketWriter(Channel target) {
    this.target = target;
  }

  @Override
  public void write(int value) throws IOException {
    if (count == buffer.length) {
      drain();
    }
    buffer[count++] = (byte) value;
  }

  @Override
  public void write(byte[] data, int offset, int length) throws IOException {
    if (length > buffer.length - count) {
      drain();
      if (length > buffer.length) {
        target.write(data, offset, length);
        return;
      }
    }
    System.arraycopy(data, offset, buffer, count, length);
    count += length;
  }

  private void drain() throws IOException {
    target.write(buffer, 0, count);
    count = 0;
  }

  @Override
  public void flush() throws IOException {
    drain();
    target.flush();
  }

  @Override
  public void close() throws IOException {
    try {
      flush();
    } finally {
      target.close();
    }
  }
}
