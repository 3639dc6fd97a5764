package app.sales;

import java.io.IOException;
import java.io.InputStream;

/**
 * Entrada de una conexión (socket) sin búfer; BufferedPacketReader la lee por bloques.
 */
public final class InputChannel extends DataInput2 {

  private final InputStream in;

  public InputChannel(InputStream in) {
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

  @Override
  public void close() throws IOException {
    in.close();
  }
}
