package app.sales;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Salida de una conexión (socket) sin búfer; BufferedPacketWriter escribe en ella por bloques.
 */
public final class OutputChannel extends Channel {

  private final OutputStream out;

  public OutputChannel(OutputStream out) {
    this.out = out;
  }

  @Override
  public void write(int value) throws IOException {
    out.write(value);
  }

  @Override
  public void write(byte[] data, int offset, int length) throws IOException {
    out.write(data, offset, length);
  }

  @Override
  public void flush() throws IOException {
    out.flush();
  }

  @Override
  public void close() throws IOException {
    out.close();
  }
}
