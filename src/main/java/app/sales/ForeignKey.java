package app.sales;

/**
 * Clave ajena de una tabla: las primeras columnas de uno de sus árboles apuntan a la clave
 * primaria de otra tabla. La regla de borrado es la de SYS.FOREIGNKEYS.ONDELETE.
 */
public final class ForeignKey {
  private final ColumnList columns;
  private final String name;
  private final int columnCount;
  private final String referencedTable;
  private final char deleteRule;

  public ForeignKey(ColumnList columns, String name, int columnCount, String refCreator,
      String refTable, char deleteRule) {
    this.columns = columns;
    this.name = name;
    this.columnCount = columnCount;
    this.referencedTable = refCreator + "." + refTable;
    this.deleteRule = deleteRule;
  }

  public ColumnList getColumns() {
    return columns;
  }

  public String getName() {
    return name;
  }

  public int getColumnCount() {
    return columnCount;
  }

  /** Nombre cualificado de la tabla referenciada. */
  public String getReferencedTable() {
    return referencedTable;
  }

  public char getDeleteRule() {
    return deleteRule;
  }
}
