package app.sales;

import java.util.Arrays;

/**
 * Canal en memoria que crece según se escribe; se vacía con clear para reutilizarlo.
 */
public final class ByteBuf extends Channel {
  private byte[] data = new byte[256];
  private int size;

  private void ensure(int extra) {
    if (size + extra > data.length) {
      data = Arrays.copyOf(data, Math.max(size + extra, data.length * 2));
    }
  }

  @Override
  public void write(int value) {
    ensure(1);
    data[size++] = (byte) value;
  }

  @Override
  public void write(byte[] source, int offset, int length) {
    ensure(length);
    System.arraycopy(source, offset, data, size, length);
    size += length;
  }

  public void clear() {
    size = 0;
  }

  /** Arreglo interno; sus primeros size() bytes son lo escrito. */
  public byte[] array() {
    return data;
  }

  public int size() {
    return size;
  }

  public byte[] toByteArray() {
    return Arrays.copyOf(data, size);
  }
}
