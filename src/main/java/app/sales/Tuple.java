package app.sales;

import java.io.IOException;
import java.util.Arrays;

/**
 * Valores de una clave de índice sobre su lista de columnas ({@link ColumnList}). En el archivo
 * una clave es un mapa de bits de nulos seguido de los valores no nulos, cada uno con el formato
 * de su tipo ({@link NullSentinel}).
 */
public class Tuple {
  private final ColumnList descriptor;
  private final Object[] values;

  /** Clave con todos los valores a null. */
  public Tuple(ColumnList descriptor) {
    this.descriptor = descriptor;
    this.values = new Object[descriptor.size()];
  }

  /** Copia los valores de otra clave. */
  public Tuple(Tuple tuple) {
    this.descriptor = tuple.descriptor;
    this.values = tuple.values.clone();
  }

  /**
   * Clave con todos los valores a null, que quien la crea rellena a continuación.
   *
   * @param complete si los valores ya están todos dados; aquí siempre falta darlos
   */
  public Tuple(ColumnList descriptor, boolean complete) {
    this(descriptor);
  }

  /** Lee una clave escrita con write. */
  public Tuple(ColumnList descriptor, DataInput2 in) throws IOException {
    this(descriptor);
    int length = values.length;
    byte[] nulls = new byte[(length + 7) / 8];
    in.readFully(nulls, 0, nulls.length);
    for (int i = 0; i < length; i++) {
      if ((nulls[i >> 3] & 1 << (i & 7)) == 0) {
        values[i] = NullSentinel.read(in, descriptor.getColumnDef(i).getType());
      }
    }
  }

  /** Clave sobre otra lista con los primeros valores de row. */
  public Tuple(ColumnList descriptor, Tuple row) {
    this(descriptor);
    System.arraycopy(row.values, 0, values, 0, Math.min(values.length, row.values.length));
  }

  public void write(Channel out) throws IOException {
    int length = values.length;
    byte[] nulls = new byte[(length + 7) / 8];
    for (int i = 0; i < length; i++) {
      if (values[i] == null || values[i] == NullSentinel.VALUE) {
        nulls[i >> 3] |= 1 << (i & 7);
      }
    }
    out.write(nulls);
    for (int i = 0; i < length; i++) {
      if ((nulls[i >> 3] & 1 << (i & 7)) == 0) {
        NullSentinel.write(out, descriptor.getColumnDef(i).getType(), values[i]);
      }
    }
  }

  public Object getDescriptor() {
    return descriptor;
  }

  public Object getValue(int index) {
    return values[index];
  }

  public void setValue(int index, Object value) {
    values[index] = value;
  }

  public void copyValue(Tuple tuple, int position) {
    values[position] = tuple.values[position];
  }

  /**
   * Da a las columnas sin valor de una clave parcial el extremo inicial de su orden: null en las
   * ascendentes y {@link NullSentinel#VALUE} en las descendentes.
   */
  public void complete() {
    for (int i = 0; i < values.length; i++) {
      if (values[i] == null && !descriptor.isAscending(i)) {
        values[i] = NullSentinel.VALUE;
      }
    }
  }

  public boolean valueEquals(Tuple tuple, int index) {
    return compareValue(tuple, index) == 0;
  }

  public boolean valueEquals(int index, Object value) {
    return hasValue(index, value);
  }

  public boolean hasValue(int index, Object value) {
    return NullSentinel.compare(values[index], value) == 0;
  }

  public int compareValue(Tuple tuple, int index) {
    return NullSentinel.compare(values[index], tuple.values[index]);
  }

  public String formatValue(ValueFormatter formatter, int index) {
    return formatter.format(values[index]);
  }

  @Override
  public int hashCode() {
    return Arrays.deepHashCode(values);
  }
}
