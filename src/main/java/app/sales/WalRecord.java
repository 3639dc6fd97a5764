package app.sales;

import java.io.IOException;

/**
 * Un registro del WAL. Tipos: 0 cabecera de transacción, 1 estructura de una tabla, 2 alta, 3
 * modificación, 4 baja, 5 commit y 6 marca de vuelta atrás. Un cambio (2, 3 y 4) se escribe como
 * byte tipo, int transacción, short tabla (posición de su registro de estructura en el archivo),
 * las filas que lleva (alta: la nueva; modificación: la anterior y la nueva; baja: la anterior;
 * cada una con su longitud y sus bytes) y al final el número de fila y la posición del cambio
 * anterior de la misma transacción. Las demás formas las escriben WalTransaction y WalStore.
 *
 * <p>Los cambios se rehacen y se deshacen por la clave primaria de la fila, o por su número si la
 * tabla no tiene clave primaria, para no depender de los números que dé el árbol de filas.</p>
 */
public final class WalRecord {
  private final WalStore store;
  private int type;
  private int txId;
  private long previous;
  private String tableName;
  private int rowId;
  private byte[] oldImage;
  private byte[] newImage;

  /** Cambio por registrar. */
  public WalRecord(WalStore store, int type, int rowId, Row oldRow, Row newRow, long previous) {
    this.store = store;
    this.type = type;
    this.rowId = rowId;
    this.oldImage = oldRow == null ? null : oldRow.getBytes();
    this.newImage = newRow == null ? null : newRow.getBytes();
    this.previous = previous;
  }

  /** Registro leído del WAL, para rehacerlo. */
  public WalRecord(WalStore store, DbSession dbs, DataInput2 in) throws IOException {
    this.store = store;
    type = in.readByte();
    switch (type) {
      case 0:
        txId = in.readInt();
        in.readString();
        in.readString();
        in.readDate();
        in.readTime();
        // Transaction 1 opens a WAL file, so its table list starts again.
        if (txId == 1) {
          store.walTables.clear();
        }
        break;
      case 1: {
        tableName = in.readString();
        int count = in.readShort();
        for (int i = 0; i < count; i++) {
          in.readString();
          in.readShort();
          in.readInt();
        }
        store.walTables.add(tableName);
        break;
      }
      case 2:
      case 3:
      case 4:
        txId = in.readInt();
        tableName = (String) store.walTables.get(in.readShort());
        oldImage = type == 2 ? null : in.readData();
        newImage = type == 4 ? null : in.readData();
        rowId = in.readInt();
        previous = in.readLong();
        break;
      case 5:
      case 6:
        txId = in.readInt();
        break;
      default:
        throw new IOException("Registro WAL desconocido: " + type);
    }
  }

  /**
   * Cambio leído del WAL para deshacerlo: queda como el cambio contrario, que es el que se aplica
   * y se escribe.
   */
  public WalRecord(WalStore store, DbSession dbs, DataInput2 in, boolean undo) throws IOException {
    this(store, dbs, in);
    if (!isChange()) {
      throw new IOException("No es un cambio: " + type);
    }
    if (undo) {
      byte[] image = oldImage;
      oldImage = newImage;
      newImage = image;
      type = type == 2 ? 4 : type == 4 ? 2 : 3;
    }
  }

  public boolean isType(int type) {
    return this.type == type;
  }

  public boolean isChange() {
    return type >= 2 && type <= 4;
  }

  public int getTxId() {
    return txId;
  }

  public void setTxId(int txId) {
    this.txId = txId;
  }

  /** Posición del cambio anterior de la transacción, 0 si es el primero. */
  public long getPrevious() {
    return previous;
  }

  public void setPrevious(long previous) {
    this.previous = previous;
  }

  /**
   * Asocia el cambio a su tabla y lo hace en ella.
   */
  public void bind(TableSession session) throws IOException {
    tableName = session.getSchema().getQualifiedName();
    TableSchema schema = session.getSchema();
    switch (type) {
      case 2:
        session.insert(new Row(0, schema, newImage));
        break;
      case 3:
        session.updateRow(rowId, new Row(rowId, schema, oldImage), new Row(rowId, schema, newImage));
        break;
      default:
        session.deleteRow(rowId, new Row(rowId, schema, oldImage));
        break;
    }
  }

  /**
   * Hace el cambio en la tabla de la sesión, buscando la fila por su clave primaria.
   */
  public void apply(DbSession dbs) throws IOException {
    TableSession session = dbs.openTable(tableName);
    TableSchema schema = session.getSchema();
    Row oldRow = oldImage == null ? null : new Row(rowId, schema, oldImage);
    Row newRow = newImage == null ? null : new Row(rowId, schema, newImage);
    boolean byKey = schema.hasPrimaryKey();
    switch (type) {
      case 2:
        session.insert(newRow);
        break;
      case 3:
        if (byKey) {
          session.update(oldRow, newRow);
        } else {
          session.updateRow(findRowId(session, oldRow), oldRow, newRow);
        }
        break;
      default:
        if (byKey) {
          session.delete(oldRow);
        } else {
          session.deleteRow(findRowId(session, oldRow), oldRow);
        }
        break;
    }
  }

  /**
   * Número de la fila en una tabla sin clave primaria: el guardado si la fila sigue allí con los
   * mismos datos, o el de la primera fila igual.
   */
  private int findRowId(TableSession session, Row row) throws IOException {
    byte[] image = row.getBytes();
    Row stored = rowId == 0 ? null : session.readRow(rowId);
    if (stored != null && java.util.Arrays.equals(stored.getBytes(), image)) {
      return rowId;
    }
    Cursor rows = session.openRowIterator();
    for (rows.reset(); rows.hasNext(); rows.next()) {
      if (java.util.Arrays.equals(session.readRow(rows.currentRowId()).getBytes(), image)) {
        return rows.currentRowId();
      }
    }
    throw new IOException("No se ha encontrado la fila en la tabla '" + tableName + "'");
  }

  public void writeTo(Channel out) throws IOException {
    out.writeByte(type);
    out.writeInt(txId);
    out.writeShort(store.walTables.lastIndexOf(tableName));
    if (type != 2) {
      out.writeData(oldImage);
    }
    if (type != 4) {
      out.writeData(newImage);
    }
    out.writeInt(rowId);
    out.writeLong(previous);
  }
}
