package app.sales;

import java.io.IOException;
import java.io.InterruptedIOException;
import lib.util.IntSet;
import lib.util.Errors;

/**
 * Holds one cursor on the row tree and one per index, at the same positions as
 * table.columnIndexes. Close it to release them all.
 */
public final class TableSession implements AutoCloseable {

  private boolean closed;

  private final AbortCheck abortCheck;

  final BTreeCursor rowStore;

  private final IndexTreeCursor[] indexes;

  final Table table;

  TableSession(Table table, AbortCheck abortCheck) throws IOException {
    this.table = table;
    this.abortCheck = abortCheck;

    this.rowStore = table.rowStore.openCursor();
    this.indexes = new IndexTreeCursor[table.columnIndexes.length];

    try {
      for (int i = 0; i < this.indexes.length; ++i) {
        this.indexes[i] = table.columnIndexes[i].openCursor();
      }
    } catch (IOException ex) {
      try {
        close();
      } catch (IOException suppressed) {
        ex.addSuppressed(suppressed);
      }
      throw ex;
    }
  }

  /**
   * Sustituye por {@link Table#ZERO_BYTES} el valor no nulo de la columna de
   * clave primaria, si esa columna está seleccionada.
   */
  private void setDefaultKey(Row row, IntSet selected) {
    int keyColumn = this.table.definition.getPrimaryKeyColumn();

    if ((-1 != keyColumn) && (null != row.getValue(keyColumn))
        && ((null == selected) || selected.contains(keyColumn))) {
      row.setValue(keyColumn, Table.ZERO_BYTES, false);
    }
  }

  /**
   * Recupera una fila de la tabla. Si el identificador es 0, retorna null.
   */
  public Row getRow(int rowId, IntSet selected, boolean setKeyColumn)
      throws IOException
  {
    byte[] rowData;

    // Id 0 never reaches the row tree; it is treated as not found, like a missing row.
    if ((0 != rowId) && (null != (rowData = this.rowStore.find(rowId)))) {
      Row row;

      if (null == selected) {
        row = new Row(rowId, this.table.definition, rowData);
      } else {
        row = new Row(rowId, this.table.definition, rowData, selected);
      }

      if (setKeyColumn) {
        setDefaultKey(row, selected);
      }

      return row;
    } else {
      return null;
    }
  }

  /**
   * Busca una fila por medio de una clave.
   *
   * Si la clave no tiene rowId, se busca la fila en su índice. Si lo tiene, la
   * fila encontrada debe coincidir con la clave; si no, se retorna null.
   */
  public Row findRow(IndexRow row, IntSet selected, boolean setKeyColumn)
      throws IOException
  {
    int rowId = row.getRowId();

    // A key without a row id is resolved through the index first. A key with an id must also match
    // the row read, or the result is null.
    if (0 == rowId) {
      // No hay rowId configurado.
      return getRow(findRowId(row), selected, setKeyColumn);
    } else {
      Row found = getRow(rowId, selected, setKeyColumn);

      if ((null != found) && row.matches(found)) {
        return found;
      } else {
        return null;
      }
    }
  }

  /**
   * Lee la fila completa.
   *
   * @param rowId debe tener un valor positivo
   * @return null si no encuentra la fila
   */
  public Row readRow(int rowId) throws IOException {
    byte[] data;

    if ((0 != rowId) && (null != (data = this.rowStore.find(rowId)))) {
      return new Row(rowId, this.table.definition, data);
    } else {
      return null;
    }
  }

  public Row findRowByKey(IndexRow row) throws IOException {
    int rowId = row.getRowId();

    if (0 == rowId) {
      // No hay rowId configurado.
      return readRow(findRowId(row));
    } else {
      Row found = readRow(rowId);

      if ((null != found) && row.matches(found)) {
        return found;
      } else {
        return null;
      }
    }
  }

  public int rowCount() {
    return this.rowStore.getEntryCount();
  }

  /**
   * Only writes the row data; the indexes are not touched. The returned id is the one the row tree
   * assigns.
   */
  public int allocateRowId(final Row row) throws IOException {
    assert (this.table.definition == row.getSchema());

    return this.rowStore.add(row.getBytes());
  }

  /**
   * Inserta una fila en la tabla.
   */
  public void insert(final Row row) throws IOException {
    // d counts the indexes that already hold the new key. If an insert fails, exactly those keys
    // and the row itself are removed, and the original exception propagates.
    boolean rollback = true;
    int rowId = allocateRowId(row);
    int d = 0;

    try {
      while (d < this.indexes.length) {
        addToIndex(this.indexes[d], rowId, row);
        ++d;
      }

      rollback = false;
    } finally {
      if (rollback) {
        for (int i = 0; i < d; ++i) {
          removeFromIndex(this.indexes[i], rowId, row);
        }

        this.rowStore.delete(rowId);
      }
    }
  }

  /**
   * Reconstruye los índices de la tabla.
   */
  public void rebuildIndexes() throws IOException {
    // t0 is shared by all indexes, so progress lines stay at least a second apart across the whole
    // rebuild. n is the 1-based number of the row about to be added.
    String name = table.definition.getName();
    int total = rowCount();
    long t0 = System.currentTimeMillis();

    Cursor i = openRowIterator();

    for (int d = 0; d < this.indexes.length; ++d) {
      String message = "  Index " + name + " " + (d + 1) + "/"
          + this.indexes.length + "... ";
      IndexTreeCursor cursor = indexes[d];

      // Each index must start empty. Table.reindex and alter provide empty trees before calling
      // this.
      assert (cursor.getCount() == 0);

      int n = 1;

      i.reset();

      while (i.hasNext()) {
        long t1 = System.currentTimeMillis();

        if (1000 < (t1 - t0)) {
          t0 = t1;
          System.out.println(message + n + " / " + total);
        }

        int rowId = i.currentRowId();

        addToIndexOrWarn(cursor, rowId, readRow(rowId), d);

        ++n;
        i.next();
      }
    }
  }

  /**
   * Duplicate keys are printed and skipped so that one bad row does not stop the rebuild. That row
   * is left out of index d.
   */
  private void addToIndexOrWarn(IndexTreeCursor index, int rowId, Row row, int d)
      throws IOException
  {
    try {
      addToIndex(index, rowId, row);
    } catch (DuplicateKeyException ex) {
      System.out.println("Fila repetida en tabla '" + this.table.definition.getName() +
          "' \u00edndice " + d + ": " + row);
    }
  }

  private void addToIndex(IndexTreeCursor index, int rowId, Row row)
      throws IOException
  {
    index.put(new IndexRow(index.getFile(), rowId, row));
  }

  /**
   * Actualiza una fila de la tabla buscándola por la clave primaria.
   *
   * @param oldRow con valores antiguos
   * @param newRow con valores nuevos
   */
  public void update(Row oldRow, Row newRow) throws IOException {
    // The key is built from oldRow, so it must still hold the primary key values stored in the
    // index.
    ColumnList index = this.indexes[this.table.primaryKeyColumn].getFile();
    IndexRow key = new IndexRow(index, oldRow);
    int rowId = findRowId(key);

    if (0 != rowId) {
      updateRow(rowId, oldRow, newRow);
    } else {
      throw rowNotFound(key);
    }
  }

  /**
   * Actualiza la fila utilizando el identificador de fila.
   */
  public void updateRow(int rowId, Row oldRow, Row newRow) throws IOException {
    // Both rows must use the current definition object, not just an equal one.
    assert ((this.table.definition == newRow.getSchema()) && (this.table.definition == oldRow
        .getSchema()));

    // Es verdadero mientras haya que deshacer los cambios.
    boolean rollback = true;

    // Uno después del último índice en que se insertó la nueva clave.
    int deletedCount = 0;
    int i = 0;

    try {
      // Se reemplazan primero las claves de los índices.

      for (; i < this.indexes.length; ++i) {
        // Only indexes whose key changes are touched. After a successful put, deletedCount is one
        // past this index. The ++i before put makes the rollback below also cover an index whose
        // put failed.
        IndexTreeCursor index = this.indexes[i];
        IndexRow replacement = newRow.findMatch(oldRow, index.getFile(), rowId);

        if (null != replacement) {
          removeFromIndex(index, rowId, oldRow);
          // Si put falla, este índice también se restaura.
          ++i;
          index.put(replacement);
          deletedCount = i;
          --i;
        }
      }

      // Se reemplaza la fila únicamente si se pudo eliminar la clave previa de
      // todos los índices.
      this.rowStore.set(rowId, newRow.getBytes());

      rollback = false;
    } finally {
      if (rollback) {
        // Indexes before deletedCount hold the new key, which is removed before the old key is
        // restored. The index whose put failed lost only its old key, which is put back.
        for (int j = 0; j < i; ++j) {
          IndexTreeCursor index = this.indexes[j];
          IndexRow replacement = oldRow.findMatch(newRow, index.getFile(), rowId);

          if (null != replacement) {
            if (j < deletedCount) {
              removeFromIndex(index, rowId, newRow);
            }

            index.put(replacement);
          }
        }
      }
    }
  }

  /**
   * Elimina una fila de la tabla buscándola por la clave primaria.
   *
   * @param row debe tener los valores de la clave primaria
   */
  public void delete(Row row) throws IOException {
    // The key is built from the row passed in, so that row must hold the indexed values.
    ColumnList index = this.indexes[this.table.primaryKeyColumn].getFile();
    IndexRow key = new IndexRow(index, row);
    int rowId = findRowId(key);

    if (0 != rowId) {
      deleteRow(rowId, row);
    } else {
      throw rowNotFound(key);
    }
  }

  private IOException rowNotFound(IndexRow key) {
    return new IOException("No se ha encontrado la fila en la tabla '"
        + this.table.definition.getName() + "': " + key);
  }

  /**
   * Elimina una fila usando un identificador de fila.
   *
   * @param rowId identificador de la fila
   * @param row con valores de las claves
   */
  public void deleteRow(int rowId, final Row row) throws IOException {
    // Index keys are removed before the row, using the row's values to find them.
    for (IndexTreeCursor index : this.indexes) {
      removeFromIndex(index, rowId, row);
    }

    this.rowStore.delete(rowId);
  }

  private void removeFromIndex(IndexTreeCursor index, int rowId, Row row)
      throws IOException
  {
    // The index must return the same row id it held for this key.
    int d = index.remove(new IndexRow(index.getFile(), rowId, row));

    assert (d == rowId);
  }

  public int findRowId(IndexRow row) throws IOException {
    // The index is chosen by the key's getKeyCount. The returned id is 0 when nothing is found,
    // which callers treat as missing.
    return this.indexes[row.getKeyCount()].getValueSize(row);
  }

  /**
   * Localiza el primer elemento del árbol, sin importar cuál sea.
   *
   * @return el identificador del primer elemento
   */
  public int maxRowId() throws IOException {
    // Returns the row tree's first id, whichever row that is.
    return this.rowStore.first();
  }

  /**
   * Encuentra el siguiente identificador de fila.
   *
   * @return el identificador posterior a <var>rowId</var>
   */
  public int getRowSize(int rowId) throws IOException {
    // Returns the id that follows rowId in the row tree.
    return this.rowStore.next(rowId);
  }

  /**
   * Abre un iterador que se mueve por la tabla de filas.
   */
  public Cursor openRowIterator() {
    return new Cursor(this);
  }

  /**
   * Abre un cursor para mover a través de un índice.
   *
   * @param columnIndex identificador del índice
   */
  public IndexCursor2 openIndexCursor(int columnIndex) {
    return new IndexCursor2(this.indexes[columnIndex], true);
  }

  /**
   * Abre un cursor para mover a través de un índice.
   *
   * @param columnIndex identificador del índice
   */
  public IndexCursor2 openIndexCursor(int columnIndex, boolean forward) {
    return new IndexCursor2(this.indexes[columnIndex], forward);
  }

  /**
   * Abre un cursor para mover a través del índice primario.
   */
  public IndexCursor2 openPrimaryCursor() {
    return new IndexCursor2(this.indexes[this.table.primaryKeyColumn], true);
  }

  public TableSchema getSchema() {
    return this.table.definition;
  }

  public boolean isSchemaOnly() {
    return this.table.definition.isLinked();
  }

  @Override
  public void close() throws IOException {
    // Repeated calls do nothing after the first.
    if (!this.closed) {
      this.closed = true;
      IOException failure = null;
      try {
        this.rowStore.close();
      } catch (IOException ex) {
        failure = ex;
      }
      for (IndexTreeCursor i : this.indexes) {
        if (null != i) {
          try {
            i.close();
          } catch (IOException ex) {
            if (null == failure) {
              failure = ex;
            } else {
              failure.addSuppressed(ex);
            }
          }
        }
      }
      if (null != failure) {
        throw failure;
      }
    }
  }

  public boolean isEmpty() {
    return this.rowStore.canWrite();
  }

  public boolean isClosed() {
    return this.closed;
  }

  public DbHandle lockRow(boolean write, IndexRow row)
      throws InterruptedIOException
  {
    try {
      // Only frozen keys may be used for locking.
      assert (row.isFrozen());
      return (null == this.table.lockManager) ? DbHandle.NONE : this.table.lockManager.lock(write, row,
          this.abortCheck);
    } catch (InterruptedException cause) {
      throw Errors.toInterruptedIO(cause);
    }
  }

  public DbHandle lockTable() throws InterruptedIOException {
    try {
      // Without a lock manager this returns null, while lockRow returns DbHandle.NONE.
      return (null == this.table.lockManager) ? null : this.table.lockManager.lock(true, Table.ANY_KEY,
          this.abortCheck);
    } catch (InterruptedException cause) {
      throw Errors.toInterruptedIO(cause);
    }
  }

}
