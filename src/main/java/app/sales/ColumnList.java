package app.sales;

import java.util.ArrayList;

/**
 * Columnas de un árbol de índice de una tabla, en el orden de la clave. El número es la posición
 * del árbol en la tabla (TREESEQ); es único si no admite claves repetidas.
 */
public final class ColumnList {
  /** Posición del árbol en la tabla. */
  int number;
  private final boolean unique;
  /** Si es el árbol de la clave primaria. */
  boolean primary;
  private IndexColumn[] columns;

  /**
   * Lista de count columnas aún por asignar con setColumn.
   */
  public ColumnList(int number, boolean unique, int count) {
    this.number = number;
    this.unique = unique;
    this.columns = new IndexColumn[count];
  }

  /**
   * Lista con las columnas dadas ({@link IndexColumn}); su número lo asigna la tabla al añadirla.
   */
  public ColumnList(ArrayList keys, boolean unique) {
    this(0, unique, keys.size());
    for (int i = 0; i < columns.length; i++) {
      columns[i] = (IndexColumn) keys.get(i);
    }
  }

  public int size() {
    return columns.length;
  }

  public int getNumber() {
    return number;
  }

  public boolean isUnique() {
    return unique;
  }

  public boolean isPrimary() {
    return primary;
  }

  public void setColumn(int index, IndexColumn column) {
    columns[index] = column;
  }

  public IndexColumn getKey(int index) {
    return columns[index];
  }

  public IndexColumn getColumnDef(int index) {
    return columns[index];
  }

  public String getColumnName(int index) {
    return columns[index].getName();
  }

  /**
   * Posición en la fila de la tabla de la columna index de la clave.
   */
  public int getColumnType(int index) {
    return columns[index].getPosition();
  }

  /** Bytes que ocupa como máximo el valor de la columna index. */
  public int getColumnSize(int index) {
    return columns[index].getColumn().getSize();
  }

  public boolean isAscending(int index) {
    return columns[index].isAscending();
  }

  /**
   * Indica si las dos listas ordenan igual: mismas columnas, tipos y sentidos, y misma unicidad.
   */
  public boolean isCompatible(ColumnList other) {
    if (other.unique != unique || other.columns.length != columns.length) {
      return false;
    }
    for (int i = 0; i < columns.length; i++) {
      if (!columns[i].sameAs(other.columns[i])) {
        return false;
      }
    }
    return true;
  }

  @Override
  public String toString() {
    StringBuilder text = new StringBuilder().append(number).append('(');
    for (int i = 0; i < columns.length; i++) {
      text.append(i == 0 ? "" : ",").append(columns[i] == null ? "?" : columns[i].getName());
    }
    return text.append(')').toString();
  }
}
