package app.sales;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import lib.io.FileUtils;
import lib.util.Errors;

/**
 * Una tabla de la base de datos.
 */
public final class Table {

  /** Contiene las filas y la cabecera del fichero. */
  private final PageFile pageFile;

  final PagedBTree rowStore;

  private final CacheFactory format;

  private final boolean readOnly;

  /**
   * Is -1 when the definition has no primary key; loadIndexes sets it from the key index when
   * hasPrimaryKey is true and back to -1 otherwise.
   */
  int primaryKeyColumn = -1;

  IndexTree[] columnIndexes;

  TableSchema definition;

  private final IntVector rowCounts;

  final LockManager lockManager;

  private final TableStats stats;

  /** Filas cambiadas en una tabla enlazada desde que se abrió. */
  private boolean modified;

  /**
   * Stored by TableSession.setDefaultKey in place of a non-null primary key value.
   */
  static final byte[] ZERO_BYTES = { 0 };

  /**
   * Key used by TableSession.lockTable to lock the whole table instead of one row.
   */
  static final IndexRow ANY_KEY = new IndexRow(new ColumnList(0, true, 0));

  /**
   * Abre una tabla que solo contiene definiciones de columna e índice.
   *
   * @param path archivo de datos de la tabla
   * @param format formato de las páginas
   * @param schemaOnly definición de la tabla
   */
  public Table(final File path, final CacheFactory format,
    final TableSchema schemaOnly) throws IOException {
    this(new PageFile(path, 4096), format, schemaOnly, new IntVector(),
        null, false, null);
    assert schemaOnly.isLinked();
  }

  /**
   * Abre la tabla.
   *
   * @param file archivo de datos de la tabla
   * @param format formato de las páginas
   * @param definition definición de la tabla
   * @param tableOptions configuración de la tabla
   */
  public Table(final PageFile file, final CacheFactory format,
    final TableSchema definition, final IntVector tableOptions)
      throws IOException
  {
    this(file, format, definition, tableOptions, null, false, null);
  }

  /**
   * Abre la tabla.
   *
   * @param file archivo de datos de la tabla
   * @param format formato de las páginas
   * @param definition definición de la tabla
   * @param tableOptions configuración de la tabla
   * @param lockListener escucha de bloqueos, no se bloquea si es null
   * @param stats estadísticas de la tabla
   */
  public Table(final PageFile file, final CacheFactory format,
    final TableSchema definition, final IntVector tableOptions,
    final LockListener lockListener, final TableStats stats)
      throws IOException
  {
    this(file, format, definition, tableOptions, lockListener, false, stats);
  }

  /**
   * All public constructors end here. The row tree's root page is kept in tableOptions' count and
   * each index root in its value at the same position, so these options must be the ones saved
   * with this file.
   */
  private Table(final PageFile file, final CacheFactory format,
    final TableSchema definition, final IntVector tableOptions,
    final LockListener lockListener, final boolean readOnly,
    final TableStats stats) throws IOException
  {
    this.pageFile = file;
    this.format = format;
    this.definition = definition;
    this.rowCounts = tableOptions;
    this.lockManager = (null == lockListener) ? null
        : new LockManager(lockListener);
    this.readOnly = readOnly;
    this.stats = stats;

    // A count of 0 means the row tree has no root yet; the tree is created and its header page is
    // recorded so that later opens find it.
    int rootPage = tableOptions.getCount();

    // Se abre la tabla de filas.
    this.rowStore = new PagedBTree(file, rootPage, format, readOnly);

    if (0 == rootPage) {
      // Tabla nueva: se guarda su página inicial.
      tableOptions.setCount(rowStore.getHeaderPage());
    }

    // Se abren los índices.
    this.loadIndexes();
  }

  /**
   * Abre otra tabla apuntando al mismo fichero, pero solo para lectura.
   */
  public Table openReadOnly() throws IOException {
    // Shares the page file, options and stats with this table but has no lock manager, so lockRows
    // returns DbHandle.NONE on the copy.
    return new Table(this.pageFile, this.format, this.definition,
        this.rowCounts, null, true, this.stats);
  }

  public TableStats getStats() {
    return stats;
  }

  public IntVector getRowCounts() {
    return rowCounts;
  }

  /**
   * Index i reopens the root stored in rowCounts value i; a value of 0 creates a new tree and
   * records its root. Indexes and their cursors share positions, so the order of getIndex must not
   * change between opens.
   */
  private void loadIndexes() throws IOException {
    int columnCount = this.definition.getIndexCount();
    this.columnIndexes = new IndexTree[columnCount];

    for (int i = 0; i < columnCount; ++i) {
      int rootPage = this.rowCounts.getValue(i);

      this.columnIndexes[i] = new IndexTree(this.pageFile, this.format,
          this.definition.getIndex(i), rootPage, this.readOnly);

      if (0 == rootPage) {
        // Se guarda la raíz del árbol de ese índice.
        this.rowCounts.setValue(i, this.columnIndexes[i].getRootPage());
      }
    }

    if (this.definition.hasPrimaryKey()) {
      int keyIndex = this.definition.findIndex("PRIMARY KEY");
      this.primaryKeyColumn = this.definition.getIndexInfo(keyIndex)
          .getColumns().getNumber();
    } else {
      this.primaryKeyColumn = -1;
    }
  }

  public TableSchema getDefinition() {
    return this.definition;
  }

  /**
   * Fuerza el vaciado de las cachés de páginas de la tabla de filas y de los
   * índices.
   */
  public void flush() throws IOException {
    // flushStep is repeated until it reports that the row cache has nothing left to write.
    while (!this.rowStore.flushStep()) {
      // NOP
    }

    int i = 0;

    // i advances only when flushDirty returns true, so each index is retried until it reports
    // done.
    while (i < this.columnIndexes.length) {
      if (this.columnIndexes[i].flushDirty()) {
        ++i;
      }
    }
  }

  /**
   * Reconstruye los índices.
   */
  public void reindex() throws IOException {
    // Order matters: the trees are destroyed, the stored roots are reset to 0, and loadIndexes
    // then creates empty trees and records their new roots. Without the reset, loadIndexes would
    // reopen destroyed roots. The session then fills the empty trees.
    assert !this.readOnly;

    String name = this.definition.getName();
    String message = "Reindex " + name + "... ";

    System.out.println(message);

    // Se destruyen los árboles de índice actuales.
    reportProgress(name);

    resetCounters();

    // Se recrean los árboles de índice.
    loadIndexes();

    try (TableSession session = openSession()) {
      session.rebuildIndexes();
    }
  }

  private void resetCounters() {
    int d = this.definition.getIndexCount();

    for (int i = 0; i < d; ++i) {
      this.rowCounts.setValue(i, 0);
    }
  }

  /**
   * True when the row tree's access count is above 0.
   */
  public boolean hasRows() {
    return 0 < this.rowStore.getAccessCount();
  }

  /**
   * <em>Elimina todas las filas</em>. No destruye la tabla.
   *
   * @throws IOException en caso de error
   */
  public void compactRows() throws IOException {
    // Fast path: the file is truncated directly when the roots lie in the fixed sequence that
    // isSequential checks. Otherwise every tree is cleared in place.
    if (this.definition.isLinked() && isSequential()) {
      // Las raíces se asignan consecutivamente en las tablas nuevas.
      int d = this.definition.getIndexCount();
      int pageCount = this.rowCounts.getCount() + 2;

      // Caches are discarded before truncating so that no cached page is written back past the new
      // end.
      this.rowStore.getCache().clear();
      this.rowStore.truncate();

      for (IndexTree t : this.columnIndexes) {
        t.getCache().clear();
        t.truncate();
      }

      // Example: with two indexes at roots 3 and 5, pageCount is 5 + 2 = 7, then 9 after the next
      // line. With no index it is 1 + 2 + 2 = 5.
      pageCount = (0 < d) ? 2 + this.rowCounts.getValue(d - 1) : pageCount;
      pageCount += 2;
      this.pageFile.truncate(pageCount);
    } else {
      String name = this.definition.getName();

      this.rowStore.clear(name);

      int i = 1;

      for (IndexTree t : this.columnIndexes) {
        t.clear(name + " " + i++ + "/" + this.columnIndexes.length);
      }
    }
  }

  /**
   * True only for the layout of a new table: the row root is on page 1, and the index roots are on
   * pages 3, 5, 7 and so on, two apart, in index order.
   */
  private boolean isSequential() {
    if (this.rowCounts.getCount() != 1) {
      return false;
    }

    int expected = 3;
    int d = this.definition.getIndexCount();

    for (int i = 0; i < d; ++i) {
      if (this.rowCounts.getValue(i) != expected) {
        return false;
      }

      expected += 2;
    }

    return true;
  }

  /**
   * A table with rows has its trees destroyed inside the file. A schema-only table has its whole
   * file deleted, and the caches are dropped first so no page is written afterwards.
   */
  public void drop() throws IOException {
    if (!this.definition.isLinked()) {
      String name = this.definition.getName();

      this.rowStore.destroy(name);
      reportProgress(name);
    } else {
      // Se descartan las cachés antes de eliminar el archivo.
      this.rowStore.getCache().clear();

      for (IndexTree t : this.columnIndexes) {
        t.getCache().clear();
      }

      // A failed delete is reported as an IOException naming the file.
      if (!FileUtils.deleteRecursively(this.pageFile.getFile())) {
        throw new IOException("No se ha podido eliminar: "
            + this.pageFile.getFile());
      }
    }
  }

  /**
   * Destruye los árboles de índice.
   *
   * @param name nombre de la tabla, usado en los mensajes de progreso
   */
  private void reportProgress(String name) throws IOException {
    int i = 1;

    for (IndexTree t : this.columnIndexes) {
      t.destroy(name + " " + i++ + "/" + this.columnIndexes.length);
    }
  }

  /**
   * Actualiza la tabla con una definición más reciente, manteniendo los datos.
   *
   * @param newDef nueva definición de la tabla
   */
  public void alter(TableSchema newDef) throws IOException {
    // A compatible definition only swaps the schema; any other change rewrites every row first.
    assert this.definition.getName().equals(newDef.getName());

    if (this.definition.isCompatibleWith(newDef)) {
      applySchema(newDef);
    } else {
      copyRowsInto(newDef);
    }
  }

  /**
   * Reescribe las filas de esta tabla con el formato de la nueva definición.
   *
   * @param newDef nueva definición de la tabla
   */
  private void copyRowsInto(TableSchema newDef) throws IOException {
    String name = newDef.getName();
    String message = "  Alter " + name + "... ";

    System.out.println(message);

    TableSession session = null;

    try {
      if (!this.definition.hasSameIndexLayout(newDef)) {
        int i = 1;

        for (IndexTree t : this.columnIndexes) {
          t.clear(name + " " + i++ + "/" + this.columnIndexes.length);
        }
      }

      // The row iterator and the row writes go through this one session.
      session = openSession();

      Row row = new Row(newDef);
      int n = 0;
      int d = session.rowCount();
      long t0 = System.currentTimeMillis();

      Cursor i = session.openRowIterator();

      i.reset();

      while (i.hasNext()) {
        int id = i.currentRowId();

        copyRow(session.readRow(id), row);
        session.rowStore.set(id, row.getBytes());
        ++n;

        {
          long t1 = System.currentTimeMillis();

          // Progress is printed at most about once a second.
          if (1000 < (t1 - t0)) {
            t0 = t1;
            System.out.println(message + n + " / " + d);
          }
        }

        i.next();
      }

      // Cierre explícito y nulificación para que no lo intente cerrar de nuevo
      // dentro del finally.
      session.close();
      session = null;

      // Every row counted at the start must have been rewritten. The AssertionError is an Error,
      // so the Exception catch below does not wrap it.
      if (n != d) {
        throw new AssertionError("No se ha le\u00eddo toda la tabla.");
      }

      applySchema(newDef);
    } catch (Exception cause) {
      // Any checked or runtime exception from the copy reaches callers as a DatabaseException.
      throw new DatabaseException(cause);
    } finally {
      if (null != session) {
        session.close();
      }
    }
  }

  /**
   * The same index layout only reopens the existing index trees. A different layout destroys and
   * rebuilds them from the rows.
   */
  private void applySchema(TableSchema newDef) throws IOException {
    assert !this.readOnly;

    if (this.definition.hasSameIndexLayout(newDef)) {
      this.definition = newDef;
      loadIndexes();
    } else {
      this.definition = newDef;
      reindex();
    }
  }

  /**
   * Destination columns are filled by name from the source row. A column missing from the source,
   * or a value of the wrong type, leaves the column null.
   */
  private void copyRow(Row source, Row d) {
    TableSchema schemaSrc = source.getSchema();
    TableSchema schemaDst = d.getSchema();
    int n = schemaDst.getColumnCount();

    for (int i = 0; i < n; ++i) {
      try {
        // Null is set first so that a failure further down leaves the column null.
        d.setValue(i, null, false);

        ColumnDef columnDst = schemaDst.getColumn(i);
        Object value = source.getValue(schemaSrc.columnIndex(columnDst
            .getName()));

        if (value instanceof String) {
          int scale = columnDst.getScale();

          // A positive scale caps string length: "abcdef" with scale 4 becomes "abcd". A scale of
          // 0 or below keeps the string whole.
          if ((0 < scale) && ((String) value).length() > scale) {
            value = ((String) value).substring(0, scale);
          }
        } else if (value instanceof BigDecimal) {
          int scale = columnDst.getScale();

          // Example: 1.235 to scale 2 gives 1.24 with HALF_UP. A scale of -1 keeps the decimal
          // unchanged.
          if ((0 <= scale) && (scale != ((BigDecimal) value).scale())) {
            value = ((BigDecimal) value).setScale(scale, RoundingMode.HALF_UP);
          }
        }

        d.setValue(i, value, false);
      } catch (ColumnNotFoundException | InvalidColumnTypeException cause) {
        // La columna queda nula.
      }
    }
  }

  /**
   * Without a lock manager no lock is taken and DbHandle.NONE is returned. An interrupt while
   * waiting surfaces as InterruptedIOException.
   */
  public DbHandle lockRows(boolean write, AbortCheck abortCheck)
      throws InterruptedIOException
  {
    try {
      return (null == this.lockManager) ? DbHandle.NONE : this.lockManager
          .lock(write, abortCheck);
    } catch (InterruptedException cause) {
      throw Errors.toInterruptedIO(cause);
    }
  }

  /**
   * Marca la tabla enlazada como cambiada, para que dispose guarde su archivo.
   */
  public void markModified() {
    this.modified = true;
  }

  /**
   * Cierra el archivo de una tabla enlazada, guardándolo antes si cambió.
   */
  public void dispose() throws IOException {
    if (this.modified) {
      this.pageFile.flush();
    }
    this.pageFile.close();
  }

  public TableSession openSession() throws IOException {
    return new TableSession(this, null);
  }

  public TableSession openSession(AbortCheck abort) throws IOException {
    return new TableSession(this, abort);
  }
}
