package app.sales;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import lib.util.XDate;
import lib.util.XTime;

/**
 * Tipos internos de columna y su formato binario.
 *
 * <p>Un tipo interno junta un código (1 TINYINT, 2 SMALLINT, 3 INTEGER, 4 BIGINT, 5 DECIMAL, 6
 * BIT, 7 CHAR(1), 8 CHAR, 9 NCHAR, 10 LONG CHAR, 11 DATE, 12 TIME, 13 BINARY, 14 ARRAY, 15 STRUCT,
 * 16 BLOB) con su escala o longitud: {@code código | (escala + 1) << 5}.</p>
 *
 * <p>{@link #VALUE} es el centinela de orden que va detrás de cualquier valor: una clave parcial
 * lo pone en las columnas descendentes que faltan para colocarse al principio del rango.</p>
 */
public final class NullSentinel implements Comparable {

  public static final NullSentinel VALUE = new NullSentinel();

  private static final int CODE_BITS = 5;
  private static final int CODE_MASK = (1 << CODE_BITS) - 1;

  private NullSentinel() {
  }

  public static int encode(int code, int scale) {
    return code | (scale + 1) << CODE_BITS;
  }

  public static int decode(int type) {
    return type & CODE_MASK;
  }

  /** Escala de un decimal, o longitud de una cadena. */
  public static int scaleOf(int type) {
    return (type >> CODE_BITS) - 1;
  }

  /** Número de dígitos o caracteres que admite el tipo. */
  public static int precisionOf(int type) {
    switch (decode(type)) {
      case 1: return 3;
      case 2: return 5;
      case 3: return 10;
      case 4: return 19;
      case 5: return 31;
      case 6: return 1;
      case 7: return 1;
      case 8:
      case 9: return scaleOf(type);
      case 11: return 10;
      case 12: return 8;
      default: return 0;
    }
  }

  /** Bytes que ocupa como máximo un valor del tipo en una fila o clave. */
  public static int sizeOf(int type) {
    switch (decode(type)) {
      case 1:
      case 6: return 1;
      case 2:
      case 7: return 2;
      case 3:
      case 11:
      case 12: return 4;
      case 4: return 8;
      case 5: return 2 + 32;
      case 8:
      case 9: return 2 + 3 * Math.max(scaleOf(type), 0);
      default: return 256;
    }
  }

  /** Comprueba que un texto no pase de la longitud de la columna. */
  public static void checkLength(String value, int length) {
    if (length >= 0 && value.length() > length) {
      throw new InvalidColumnTypeException("'" + value + "' pasa de " + length + " caracteres");
    }
  }

  /** Comprueba que un valor no nulo sea de la clase del tipo y quepa en él. */
  public static void checkValue(int type, Object value) {
    Class expected;
    switch (decode(type)) {
      case 1: expected = Byte.class; break;
      case 2: expected = Short.class; break;
      case 3: expected = Integer.class; break;
      case 4: expected = Long.class; break;
      case 5: expected = BigDecimal.class; break;
      case 6: expected = Boolean.class; break;
      case 7: expected = Character.class; break;
      case 8:
      case 9:
      case 10: expected = String.class; break;
      case 11: expected = XDate.class; break;
      case 12: expected = XTime.class; break;
      default: expected = byte[].class; break;
    }
    if (!expected.isInstance(value)) {
      throw new InvalidColumnTypeException(value.getClass().getSimpleName() + " en "
          + JdbcTypes.typeName(type));
    }
    if (value instanceof String && decode(type) != 10) {
      checkLength((String) value, scaleOf(type));
    }
  }

  /** Escribe un valor no nulo. */
  static void write(Channel out, int type, Object value) throws IOException {
    switch (decode(type)) {
      case 1: out.writeByte(((Number) value).byteValue()); break;
      case 2: out.writeShort(((Number) value).shortValue()); break;
      case 3: out.writeInt(((Number) value).intValue()); break;
      case 4: out.writeLong(((Number) value).longValue()); break;
      case 5: {
        BigDecimal decimal = (BigDecimal) value;
        byte[] unscaled = decimal.unscaledValue().toByteArray();
        out.writeByte(decimal.scale());
        out.writeByte(unscaled.length);
        out.write(unscaled);
        break;
      }
      case 6: out.writeBoolean((Boolean) value); break;
      case 7: out.writeShort((Character) value); break;
      case 8:
      case 9: {
        byte[] text = ((String) value).getBytes(StandardCharsets.UTF_8);
        out.writeShort(text.length);
        out.write(text);
        break;
      }
      case 10: out.writeString((String) value); break;
      case 11: out.writeInt(((XDate) value).getInt()); break;
      case 12: out.writeInt(((XTime) value).getInt()); break;
      default: out.writeData((byte[]) value); break;
    }
  }

  /** Lee un valor escrito con write. */
  static Object read(DataInput2 in, int type) throws IOException {
    switch (decode(type)) {
      case 1: return (byte) in.readByte();
      case 2: return in.readShort();
      case 3: return in.readInt();
      case 4: return in.readLong();
      case 5: {
        int scale = in.readByte();
        byte[] unscaled = new byte[in.readByte() & 0xFF];
        in.readFully(unscaled, 0, unscaled.length);
        return new BigDecimal(new BigInteger(unscaled), scale);
      }
      case 6: return in.readBoolean();
      case 7: return (char) in.readShort();
      case 8:
      case 9: {
        byte[] text = new byte[in.readShort() & 0xFFFF];
        in.readFully(text, 0, text.length);
        return new String(text, StandardCharsets.UTF_8);
      }
      case 10: return in.readString();
      case 11: return new XDate(in.readInt());
      case 12: return new XTime(in.readInt());
      default: return in.readData();
    }
  }

  /**
   * Orden de dos valores de una columna: null va primero y VALUE el último.
   */
  static int compare(Object a, Object b) {
    if (a == b) {
      return 0;
    }
    if (a == null || b == VALUE) {
      return -1;
    }
    if (b == null || a == VALUE) {
      return 1;
    }
    if (a instanceof byte[]) {
      return java.util.Arrays.compare((byte[]) a, (byte[]) b);
    }
    if (a instanceof Number && b instanceof Number && a.getClass() != b.getClass()) {
      return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
    }
    return ((Comparable) a).compareTo(b);
  }

  @Override
  public int compareTo(Object other) {
    return other == this ? 0 : 1;
  }

  @Override
  public String toString() {
    return "\u221e";
  }
}
