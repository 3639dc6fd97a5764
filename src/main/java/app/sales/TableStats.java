package app.sales;

import java.io.IOException;

/**
 * Una tabla de la base tal como la guarda Database.tables: la tabla, su copia de solo lectura
 * mientras alguna sesión está en modo punto de control, y si se ha usado desde la última
 * sincronización con el almacenamiento.
 */
public final class TableStats {
  private final Table table;
  private Table readOnlyTable;
  private boolean accessed;

  /**
   * Abre la tabla. Las tablas del sistema tienen sus páginas fijadas de antemano (roots); en un
   * archivo nuevo sus árboles se crean en esas páginas.
   */
  public TableStats(PageFile pageFile, CacheFactory cache, TableSchema schema, IntVector roots,
      LockListener lockListener) throws IOException {
    if (roots.getCount() != 0 && roots.getCount() >= pageFile.getPageCount()) {
      createAt(pageFile, cache, schema, roots);
    }
    this.table = new Table(pageFile, cache, schema, roots, lockListener, this);
  }

  /**
   * Crea los árboles de una tabla en las páginas que le tocan: la cabecera y raíz de filas en
   * roots.getCount() y las siguientes, y el índice i en roots.getValue(i) y la siguiente, que son
   * las que da la reserva seguida de páginas desde esa posición.
   */
  private static void createAt(PageFile pageFile, CacheFactory cache, TableSchema schema,
      IntVector roots) throws IOException {
    pageFile.extendTo(roots.getCount());
    IntVector created = new IntVector();
    new Table(pageFile, cache, schema, created);
    for (int i = 0; i < schema.getIndexCount(); i++) {
      if (created.getValue(i) != roots.getValue(i)) {
        throw new IOException("Páginas de " + schema.getQualifiedName() + " descolocadas");
      }
    }
  }

  public Table getTable() {
    return table;
  }

  /** La copia de solo lectura, o la tabla si no hay modo punto de control. */
  public synchronized Table getReadOnlyTable() {
    return readOnlyTable == null ? table : readOnlyTable;
  }

  public synchronized void beginReadOnly() throws IOException {
    readOnlyTable = table.openReadOnly();
  }

  public synchronized void endReadOnly() {
    readOnlyTable = null;
  }

  public TableSession openSession() throws IOException {
    return table.openSession();
  }

  /** Anota que la tabla se ha usado desde la última sincronización. */
  public synchronized void markAccessed() {
    accessed = true;
  }

  /** Guarda las páginas de la tabla si se usó desde la última vez. */
  public void sync() throws IOException {
    synchronized (this) {
      if (!accessed) {
        return;
      }
      accessed = false;
    }
    table.flush();
  }

  /** Borra todas las filas. */
  public void truncate() throws IOException {
    table.compactRows();
  }

  /** Borra la tabla y sus árboles. */
  public void delete() throws IOException {
    table.drop();
  }

  /** Pasa la tabla a una definición nueva conservando sus filas. */
  public void setSchema(TableSchema schema) throws IOException {
    table.alter(schema);
  }
}
