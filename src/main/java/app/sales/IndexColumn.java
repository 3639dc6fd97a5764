package app.sales;

/**
 * Columna de un índice: la columna de la tabla y su sentido de orden.
 */
public final class IndexColumn {
  private final ColumnDef column;
  private final boolean ascending;

  public IndexColumn(ColumnDef column, boolean ascending) {
    this.column = column;
    this.ascending = ascending;
  }

  public ColumnDef getColumn() {
    return column;
  }

  public String getName() {
    return column.getName();
  }

  /** Posición de la columna en la fila. */
  public int getPosition() {
    return column.getPosition();
  }

  /** Tipo interno de la columna. */
  public int getType() {
    return column.getType();
  }

  public boolean isAscending() {
    return ascending;
  }

  boolean sameAs(IndexColumn other) {
    return ascending == other.ascending && getName().equals(other.getName())
        && getType() == other.getType();
  }
}
