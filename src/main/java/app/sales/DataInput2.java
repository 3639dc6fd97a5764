package app.sales;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.BitSet;
import java.nio.charset.StandardCharsets;
import lib.util.XDate;
import lib.util.XMap;
import lib.util.XTime;

/**
 * Entrada binaria del motor, la pareja de {@link Channel}: lee lo que aquel escribe con el mismo
 * formato. Las subclases solo dan read() y, si hace falta, read(byte[], int, int) y close.
 */
public abstract class DataInput2 extends InputStream {

  /** Lee exactamente length bytes o falla con EOFException. */
  public void readFully(byte[] data, int offset, int length) throws IOException {
    while (length > 0) {
      int count = read(data, offset, length);
      if (count < 0) {
        throw new EOFException();
      }
      offset += count;
      length -= count;
    }
  }

  public int readByte() throws IOException {
    int value = read();
    if (value < 0) {
      throw new EOFException();
    }
    return (byte) value;
  }

  public boolean readBoolean() throws IOException {
    return readByte() != 0;
  }

  public short readShort() throws IOException {
    return (short) ((readByte() & 0xFF) << 8 | (readByte() & 0xFF));
  }

  public int readInt() throws IOException {
    return (readByte() & 0xFF) << 24 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 8
        | (readByte() & 0xFF);
  }

  public long readLong() throws IOException {
    return (long) readInt() << 32 | (readInt() & 0xFFFFFFFFL);
  }

  /** Lee count enteros en el arreglo. */
  public void readInts(int[] values, int count) throws IOException {
    for (int i = 0; i < count; i++) {
      values[i] = readInt();
    }
  }

  public int readId() throws IOException {
    return readInt();
  }

  /** Lee una longitud y esos bytes, o null si la longitud es -1. */
  public byte[] readData() throws IOException {
    int length = readInt();
    if (length < 0) {
      return null;
    }
    byte[] data = new byte[length];
    readFully(data, 0, length);
    return data;
  }

  public String readString() throws IOException {
    byte[] data = readData();
    return data == null ? null : new String(data, StandardCharsets.UTF_8);
  }

  public XDate readDate() throws IOException {
    return new XDate(readInt());
  }

  public XTime readTime() throws IOException {
    return new XTime(readInt());
  }

  /** Entero escrito con {@link Channel#writeNumber(int)}. */
  public int readCount() throws IOException {
    int bits = 0;
    for (int shift = 0;; shift += 7) {
      int value = readByte();
      bits |= (value & 0x7F) << shift;
      if ((value & 0x80) == 0) {
        break;
      }
    }
    return (bits >>> 1) ^ -(bits & 1);
  }

  /** Filas por envío que pide el cliente; 0 o menos es la cantidad por omisión (100). */
  public int readFetchSize() throws IOException {
    int rows = readCount();
    return rows > 0 ? rows : 100;
  }

  /** Valor escrito con {@link Channel#writeObject(Object)}. */
  public Object readObject() throws IOException {
    int type = readByte();
    switch (type) {
      case 0: return null;
      case 1: return readString();
      case 2: return readInt();
      case 3: return readLong();
      case 4: return readShort();
      case 5: return (byte) readByte();
      case 6: return readBoolean();
      case 7: return (char) readShort();
      case 8: return new BigDecimal(readString());
      case 9: return readDate();
      case 10: return readTime();
      case 11: return readData();
      case 12: return Double.longBitsToDouble(readLong());
      case 13: {
        XMap map = new XMap();
        for (int count = readInt(); count > 0; count--) {
          map.put(readObject(), readObject());
        }
        return map;
      }
      case 14: {
        lib.util.XArray array = new lib.util.XArray();
        for (int count = readInt(); count > 0; count--) {
          array.add(readObject());
        }
        return array;
      }
      case 15: return new java.io.ByteArrayInputStream(readData());
      default: throw new IOException("Tipo de valor desconocido: " + type);
    }
  }

  /** Fila escrita con {@link Channel#writeRow(Object[])}. */
  public Object[] readRow() throws IOException {
    int count = readCount();
    if (count < 0) {
      return null;
    }
    Object[] values = new Object[count];
    for (int i = 0; i < count; i++) {
      values[i] = readObject();
    }
    return values;
  }

  /** Conjunto de bits escrito con {@link Channel#writeBits(BitSet)}. */
  public BitSet readBits() throws IOException {
    byte[] data = new byte[readCount()];
    readFully(data, 0, data.length);
    return BitSet.valueOf(data);
  }

  /** Valor escrito con {@link Channel#writeValue(Object, int)}. */
  public Object readValue(int type) throws IOException {
    return NullSentinel.read(this, type);
  }

  /**
   * Indica si quien envía la petición mantiene abiertos sus cursores y recibe los resultados de
   * fila en fila, como un cliente remoto. Lo dicen las entradas de cada conexión; por omisión no.
   */
  public boolean isKeepOpen() {
    return false;
  }

  /**
   * Avisa a quien envía lo que se lee de que ha ocurrido algo (el código del aviso). Las entradas
   * que llegan por una conexión lo mandan por ella; las demás no tienen a quién avisar.
   */
  public void signal(int code) throws IOException {
  }
}
