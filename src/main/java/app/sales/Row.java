package app.sales;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import lib.util.IntSet;

/**
 * Fila de una tabla: sus valores, en el orden de las columnas de su definición, y su número de
 * fila. En el árbol de filas se guarda con {@link #getBytes()}: número de columnas, mapa de bits
 * de nulos y los valores no nulos con el formato de su tipo. Las columnas añadidas a la tabla
 * después de escribir la fila se leen como null.
 */
public class Row {
  private final TableSchema schema;
  private final Object[] values;
  private int rowId;

  /** Fila nueva con todos los valores a null. */
  public Row(TableSchema schema) {
    this.schema = schema;
    this.values = new Object[schema.getColumnCount()];
  }

  /** Fila con los valores de una fila de procedimiento, columna a columna. */
  public Row(TableSchema schema, bd4.jdbc.SQLRow row) {
    this(schema);
    Object[] source = row.toArray();
    System.arraycopy(source, 0, this.values, 0, Math.min(source.length, this.values.length));
  }

  /** Copia de otra fila. */
  public Row(Row row) {
    this.schema = row.schema;
    this.values = row.values.clone();
    this.rowId = row.rowId;
  }

  /** Lee una fila guardada. */
  public Row(int rowId, TableSchema schema, byte[] data) {
    this(rowId, schema, data, null);
  }

  /**
   * Lee una fila guardada; con selected solo toma esas columnas y deja las demás a null.
   */
  public Row(int rowId, TableSchema schema, byte[] data, IntSet selected) {
    this(schema);
    this.rowId = rowId;
    try {
      readValues(new PageFile.PageInput(data, data.length), selected);
    } catch (IOException e) {
      throw new DatabaseException(e);
    }
  }

  /**
   * Lee una fila escrita en un WAL o en una copia de seguridad: su contenido ({@link #getBytes()})
   * precedido de su longitud.
   */
  public Row(TableSchema schema, DataInput2 in) throws IOException {
    this(schema, in, false);
  }

  /** Lee una fila de una copia de seguridad, con su número de fila delante si withRowId. */
  public Row(TableSchema schema, DataInput2 in, boolean withRowId) throws IOException {
    this(schema);
    if (withRowId) {
      this.rowId = in.readInt();
    }
    byte[] data = in.readData();
    readValues(new PageFile.PageInput(data, data.length), null);
  }

  private void readValues(DataInput2 in, IntSet selected) throws IOException {
    int stored = in.readShort();
    int count = Math.min(stored, values.length);
    byte[] nulls = new byte[(stored + 7) / 8];
    in.readFully(nulls, 0, nulls.length);
    for (int i = 0; i < count; i++) {
      if ((nulls[i >> 3] & 1 << (i & 7)) == 0) {
        Object value = NullSentinel.read(in, schema.getColumn(i).getType());
        if (selected == null || selected.contains(i)) {
          values[i] = value;
        }
      }
    }
  }

  public TableSchema getSchema() {
    return schema;
  }

  public int getRowId() {
    return rowId;
  }

  public Object getValue(int column) {
    return values[column];
  }

  /** Da valor a una columna comprobando que lo admita. */
  public void setValue(int column, Object value) {
    setValue(column, value, true);
  }

  /**
   * Da valor a una columna.
   *
   * @param check si se comprueba contra la definición de la columna (nulos, tipo y longitud)
   */
  public void setValue(int column, Object value, boolean check) {
    if (check) {
      schema.getColumn(column).checkValue(value);
    }
    values[column] = value;
  }

  /** Contenido de la fila para el árbol de filas. */
  public byte[] getBytes() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    Channel out = new Channel() {
      @Override
      public void write(int value) {
        bytes.write(value);
      }

      @Override
      public void write(byte[] data, int offset, int length) {
        bytes.write(data, offset, length);
      }
    };
    try {
      int count = values.length;
      byte[] nulls = new byte[(count + 7) / 8];
      for (int i = 0; i < count; i++) {
        if (values[i] == null) {
          nulls[i >> 3] |= 1 << (i & 7);
        }
      }
      out.writeShort(count);
      out.write(nulls);
      for (int i = 0; i < count; i++) {
        if (values[i] != null) {
          NullSentinel.write(out, schema.getColumn(i).getType(), values[i]);
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return bytes.toByteArray();
  }

  /** Indica si las columnas de la clave tienen los mismos valores en las dos filas. */
  private boolean sameKey(Row other, ColumnList columns, int count) {
    for (int i = 0; i < count; i++) {
      int column = columns.getColumnType(i);
      if (NullSentinel.compare(values[column], other.values[column]) != 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Clave de esta fila en el índice si difiere de la de oldRow, o null si es la misma.
   */
  public IndexRow findMatch(Row oldRow, ColumnList index, int rowId) {
    return sameKey(oldRow, index, index.size()) ? null : new IndexRow(index, rowId, this);
  }

  /**
   * Clave primaria de la fila referenciada por una clave ajena.
   *
   * @param old fila anterior, o null: si la referencia no cambió no hace falta comprobarla
   * @param columns columnas de la clave ajena en esta tabla
   * @param primary columnas de la clave primaria de la tabla referenciada
   * @return la clave, o null si alguna columna es nula o la referencia no cambió
   */
  public IndexRow extractKey(Row old, ColumnList columns, ColumnList primary) {
    int count = primary.size();
    if (old != null && sameKey(old, columns, count)) {
      return null;
    }
    IndexRow key = new IndexRow(primary);
    for (int i = 0; i < count; i++) {
      Object value = values[columns.getColumnType(i)];
      if (value == null) {
        return null;
      }
      key.setValue(i, value);
    }
    key.freeze();
    return key;
  }

  /**
   * Clave de esta fila en uno de sus índices, o null si no cambió respecto de old.
   */
  public IndexRow extractIndexKey(Row old, ColumnList index, int rowId) {
    if (old != null && sameKey(old, index, index.size())) {
      return null;
    }
    return new IndexRow(index, rowId, this);
  }

  @Override
  public String toString() {
    return rowId + " " + Arrays.toString(values);
  }
}
