package app.sales;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.BitSet;
import java.nio.charset.StandardCharsets;
import lib.util.XDate;
import lib.util.XMap;
import lib.util.XTime;

/**
 * Salida binaria del motor: páginas, registros del diario y respuestas. Los enteros se escriben en
 * orden big-endian; una cadena es su longitud en bytes UTF-8 (-1 para null) seguida de los bytes.
 * Las subclases solo dan write(int), write(byte[], int, int) y, si hace falta, flush y close.
 */
public abstract class Channel extends OutputStream {

  @Override
  public void write(byte[] data, int offset, int length) throws IOException {
    for (int i = 0; i < length; i++) {
      write(data[offset + i]);
    }
  }

  public void writeByte(int value) throws IOException {
    write(value);
  }

  public void writeBoolean(boolean value) throws IOException {
    write(value ? 1 : 0);
  }

  public void writeShort(int value) throws IOException {
    write(value >>> 8);
    write(value);
  }

  public void writeInt(int value) throws IOException {
    write(value >>> 24);
    write(value >>> 16);
    write(value >>> 8);
    write(value);
  }

  public void writeLong(long value) throws IOException {
    writeInt((int) (value >>> 32));
    writeInt((int) value);
  }

  /** Escribe los primeros count enteros del arreglo. */
  public void writeInts(int[] values, int count) throws IOException {
    for (int i = 0; i < count; i++) {
      writeInt(values[i]);
    }
  }

  /** Número de página o de registro. */
  public void writeId(int id) throws IOException {
    writeInt(id);
  }

  /** Escribe la longitud de los datos y los datos. */
  public void writeData(byte[] data) throws IOException {
    writeInt(data.length);
    write(data, 0, data.length);
  }

  public void writeString(String value) throws IOException {
    if (value == null) {
      writeInt(-1);
    } else {
      writeData(value.getBytes(StandardCharsets.UTF_8));
    }
  }

  /**
   * Escribe una línea de un script (copia de seguridad) como {@link #writeString(String)}, así
   * una línea puede llevar saltos de línea (el código de un procedimiento).
   */
  public void writeLine(String line) throws IOException {
    writeString(line);
  }

  /** Fecha como entero aaaammdd. */
  public void writeDate(XDate date) throws IOException {
    writeInt(date.getInt());
  }

  /** Hora como entero hhmmssmmm. */
  public void writeTime(XTime time) throws IOException {
    writeInt(time.getInt());
  }

  /** Entero en pocos bytes: 7 bits por byte, con el signo en el bit bajo. */
  public void writeNumber(int value) throws IOException {
    int bits = (value << 1) ^ (value >> 31);
    while ((bits & ~0x7F) != 0) {
      write((bits & 0x7F) | 0x80);
      bits >>>= 7;
    }
    write(bits);
  }

  /**
   * Valor con su tipo: un byte de tipo ({@link DataInput2#readObject()}) y el valor: 0 null, 1
   * String, 2 Integer, 3 Long, 4 Short, 5 Byte, 6 Boolean, 7 Character, 8 BigDecimal, 9 XDate,
   * 10 XTime, 11 byte[], 12 Double, 13 XMap (su número de entradas y cada clave y valor), 14 XArray o List (su número de valores y cada uno),
   * 15 InputStream (sus bytes, como byte[]).
   */
  public void writeObject(Object value) throws IOException {
    if (value == null) {
      write(0);
    } else if (value instanceof String) {
      write(1);
      writeString((String) value);
    } else if (value instanceof Integer) {
      write(2);
      writeInt((Integer) value);
    } else if (value instanceof Long) {
      write(3);
      writeLong((Long) value);
    } else if (value instanceof Short) {
      write(4);
      writeShort((Short) value);
    } else if (value instanceof Byte) {
      write(5);
      write((Byte) value);
    } else if (value instanceof Boolean) {
      write(6);
      writeBoolean((Boolean) value);
    } else if (value instanceof Character) {
      write(7);
      writeShort((Character) value);
    } else if (value instanceof BigDecimal) {
      write(8);
      writeString(((BigDecimal) value).toString());
    } else if (value instanceof XDate) {
      write(9);
      writeDate((XDate) value);
    } else if (value instanceof XTime) {
      write(10);
      writeTime((XTime) value);
    } else if (value instanceof byte[]) {
      write(11);
      writeData((byte[]) value);
    } else if (value instanceof ArgumentExpr) {
      // The BLOB of a procedure's row (ProcedureRowSource) goes as its bytes.
      write(11);
      ((ArgumentExpr) value).writeTo(null, this);
    } else if (value instanceof Double) {
      write(12);
      writeLong(Double.doubleToLongBits((Double) value));
    } else if (value instanceof XMap) {
      // A procedure's parameter map, e.g. the column filter of INF_WALQUERY.
      write(13);
      writeInt(((XMap) value).size());
      for (Object entry : ((XMap) value).entrySet()) {
        writeObject(((java.util.Map.Entry) entry).getKey());
        writeObject(((java.util.Map.Entry) entry).getValue());
      }
    } else if (value instanceof java.util.List) {
      // A list of values or rows passed to a procedure, e.g. the codes of MULTI_INSERT; it arrives as an XArray.
      write(14);
      writeInt(((java.util.List) value).size());
      for (Object item : (java.util.List) value) writeObject(item);
    } else if (value instanceof java.io.InputStream) {
      // A procedure's stream, e.g. the files of VENFACTURAS_ARCHIVAR; it arrives as an InputStream of its bytes.
      write(15);
      writeData(((java.io.InputStream) value).readAllBytes());
    } else {
      throw new IOException("Tipo de valor no admitido: " + value.getClass().getName());
    }
  }

  /** Fila de valores: su número y cada valor con su tipo; null es una fila que no hay. */
  public void writeRow(Object[] values) throws IOException {
    if (values == null) {
      writeNumber(-1);
      return;
    }
    writeNumber(values.length);
    for (Object value : values) {
      writeObject(value);
    }
  }

  /**
   * Empieza un mensaje con su código. Los canales que envían por paquetes lo sobrescriben para
   * cerrar antes el mensaje anterior.
   */
  public void beginMessage(int code) throws IOException {
    writeByte(code);
  }

  /** Conjunto de bits: el número de bytes y los bytes. */
  public void writeBits(BitSet bits) throws IOException {
    byte[] data = bits.toByteArray();
    writeNumber(data.length);
    write(data, 0, data.length);
  }

  /** Cabecera de una fila de resultados: los bits de las columnas que no son nulas. */
  public void writeHeader(Object[] row) throws IOException {
    BitSet present = new BitSet(row.length);
    for (int i = 0; i < row.length; i++) {
      if (row[i] != null) {
        present.set(i);
      }
    }
    writeBits(present);
  }

  /** Valor no nulo de una columna en el formato de su tipo interno ({@link JdbcTypes}). */
  public void writeValue(Object value, int type) throws IOException {
    NullSentinel.write(this, type, value);
  }
}
