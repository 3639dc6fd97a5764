package app.sales;

import java.io.IOException;

/**
 * Recorrido de un índice de una tabla, hacia delante o hacia atrás, sobre el cursor de su árbol.
 */
public final class IndexCursor2 {
  private final IndexTreeCursor cursor;
  private final boolean forward;
  private IndexRow current;

  public IndexCursor2(IndexTreeCursor cursor, boolean forward) {
    this.cursor = cursor;
    this.forward = forward;
  }

  /** Clave vacía de este índice, para rellenarla y buscarla. */
  public IndexRow newKey() {
    return new IndexRow(cursor.getFile());
  }

  /**
   * Se coloca en la primera clave a partir de key en el sentido del recorrido.
   *
   * @param inclusive si una clave igual a key vale; si no, se pasa a la siguiente
   */
  public void seek(IndexRow key, boolean inclusive) throws IOException {
    current = cursor.getNext(key, forward);
    if (!inclusive && current != null && key.compareRows(current) == 0) {
      next();
    }
  }

  /** Se coloca en la primera clave en el sentido del recorrido. */
  public void moveFirst() throws IOException {
    current = forward ? cursor.first() : cursor.last();
  }

  public void next() throws IOException {
    current = forward ? cursor.getNextAfter(current) : cursor.getPreviousBefore(current);
  }

  public boolean hasCurrent() {
    return current != null;
  }

  /** Clave actual, con su número de fila. */
  public IndexRow current() {
    return current;
  }
}
