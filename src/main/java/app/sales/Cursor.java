package app.sales;

import java.io.IOException;

/**
 * Recorrido de las filas de una tabla en orden de número de fila:
 * {@code for (c.reset(); c.hasNext(); c.next()) { ... c.currentRowId() ... }}.
 */
public final class Cursor {
  private final TableSession session;
  private int rowId;

  public Cursor(TableSession session) {
    this.session = session;
  }

  /** Se coloca en la primera fila. */
  public void reset() throws IOException {
    rowId = session.maxRowId();
  }

  /** Indica si está sobre una fila. */
  public boolean hasNext() {
    return rowId != 0;
  }

  /** Pasa a la fila siguiente. */
  public void next() throws IOException {
    rowId = session.getRowSize(rowId);
  }

  public int currentRowId() {
    return rowId;
  }
}
