package app.sales;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Definición de una tabla: propietario, nombre, columnas, árboles de índice ({@link ColumnList},
 * por su número), índices con nombre ({@link IndexDef}) y claves ajenas. El índice "PRIMARY KEY"
 * es la clave primaria. Las tablas cuyo nombre empieza por '#' son enlazadas: viven en su propio
 * archivo y no están en el catálogo.
 */
public final class TableSchema {
  private final String owner;
  private final String name;
  private String remarks;
  private final List<ColumnDef> columns = new ArrayList<>();
  private final List<ColumnList> trees = new ArrayList<>();
  private final List<IndexDef> indexes = new ArrayList<>();
  private final List<ForeignKey> foreignKeys = new ArrayList<>();
  /**
   * Claves dadas por nombres de columna hasta finish: nombre del índice (o null), nombres,
   * unicidad y, en las ajenas, propietario, tabla y regla de la referenciada.
   */
  private final List<Object[]> pending = new ArrayList<>();
  /** Tablas con claves ajenas hacia ésta. */
  private Set<String> referencingTables = new HashSet<>();
  private SchemaCatalog catalog;

  public TableSchema(String owner, String name, String remarks) {
    this.owner = owner;
    this.name = name;
    this.remarks = remarks;
  }

  /**
   * Copia para modificarla (ALTER TABLE): sus árboles, índices y claves ajenas van sobre las
   * columnas copiadas, así que siguen sus cambios de posición y de tipo.
   */
  public TableSchema(TableSchema other) {
    this(other.owner, other.name, other.remarks);
    for (ColumnDef column : other.columns) {
      columns.add(new ColumnDef(column));
    }
    for (ColumnList list : other.trees) {
      ColumnList copy = new ColumnList(list.number, list.isUnique(), list.size());
      copy.primary = list.primary;
      for (int c = 0; c < list.size(); c++) {
        IndexColumn key = list.getKey(c);
        copy.setColumn(c, new IndexColumn(columns.get(key.getPosition()), key.isAscending()));
      }
      trees.add(copy);
    }
    for (IndexDef index : other.indexes) {
      indexes.add(new IndexDef(trees.get(index.getColumns().getNumber()), index.getName(),
          index.getColumnCount(), index.isUnique()));
    }
    for (ForeignKey key : other.foreignKeys) {
      String ref = key.getReferencedTable();
      foreignKeys.add(new ForeignKey(trees.get(key.getColumns().getNumber()), key.getName(),
          key.getColumnCount(), ref.substring(0, ref.indexOf('.')), ref.substring(ref.indexOf('.') + 1),
          key.getDeleteRule()));
    }
    referencingTables = new HashSet<>(other.referencingTables);
    catalog = other.catalog;
  }

  public String getOwner() {
    return owner;
  }

  public String getName() {
    return name;
  }

  /** Propietario y nombre; una tabla enlazada, que la sesión guarda por su nombre solo, es su nombre. */
  public String getQualifiedName() {
    return isLinked() ? name : owner + "." + name;
  }

  public String getRemarks() {
    return remarks;
  }

  public void setRemarks(String remarks) {
    this.remarks = remarks;
  }

  public boolean isLinked() {
    return name.startsWith("#");
  }

  // --- columnas

  /** Añade una columna al final, sin comentario ni valor por omisión. */
  public void addColumn(String name, int jdbcType, int size, boolean nullable) {
    columns.add(new ColumnDef(name, columns.size(), null, jdbcType, size, nullable, null));
  }

  /**
   * Pone la columna de SYS.COLUMNS en su posición; en una posición ya ocupada (ALTER TABLE ... ADD
   * n) la inserta delante de la que había.
   */
  public void addColumn(String name, short position, String remarks, short jdbcType, int size,
      boolean nullable, String defaultValue) {
    if (position < columns.size() && columns.get(position) != null) {
      columns.add(position, null);
      for (int i = position + 1; i < columns.size(); i++) {
        columns.get(i).setPosition(i);
      }
    }
    while (columns.size() <= position) {
      columns.add(null);
    }
    columns.set(position,
        new ColumnDef(name, position, remarks, jdbcType, size, nullable, defaultValue));
  }

  public int getColumnCount() {
    return columns.size();
  }

  public ColumnDef getColumn(int position) {
    return columns.get(position);
  }

  /** La columna con ese nombre, o null. */
  public ColumnDef findColumn(String columnName) {
    for (ColumnDef column : columns) {
      if (column.getName().equals(columnName)) {
        return column;
      }
    }
    return null;
  }

  public boolean hasColumn(String columnName) {
    return findColumn(columnName) != null;
  }

  /**
   * Valor de una columna dado como texto (el filtro de una consulta), leído con las reglas de su
   * valor por omisión.
   */
  public Object parseValue(int column, String text) {
    ColumnDef def = getColumn(column);
    return new ColumnDef(def.getName(), def.getPosition(), null, def.getTypeCode(), def.getScale(), true, text)
        .getDefaultValue();
  }

  /**
   * Posición de la columna.
   *
   * @throws ColumnNotFoundException si no existe
   */
  public int columnIndex(String columnName) {
    ColumnDef column = findColumn(columnName);
    if (column == null) {
      throw new ColumnNotFoundException(columnName);
    }
    return column.getPosition();
  }

  // --- índices

  /** Clave primaria por nombres de columna; se crea en finish. */
  public void setPrimaryKey(ArrayList columnNames) {
    pending.add(new Object[] {"PRIMARY KEY", columnNames, Boolean.TRUE});
  }

  /** Índice único por nombres de columna; se crea en finish. */
  public void addUniqueKey(ArrayList columnNames) {
    pending.add(new Object[] {null, columnNames, Boolean.TRUE});
  }

  /** Índice no único por nombres de columna; se crea en finish. */
  public void addIndex(ArrayList columnNames) {
    pending.add(new Object[] {null, columnNames, Boolean.FALSE});
  }

  /**
   * Clave ajena por nombres de columna hacia la clave primaria de otra tabla; su árbol se crea en
   * finish. La regla de borrado es 'R' (restringir), 'C' (en cascada) o 'N' (anular).
   */
  public void addForeignKey(ArrayList columnNames, String refOwner, String refTable, char rule) {
    pending.add(new Object[] {null, columnNames, Boolean.FALSE, refOwner, refTable, rule});
  }

  /**
   * Crea los árboles de las claves e índices dados por nombres de columna, en el orden en que se
   * dieron y la clave primaria la primera. Un índice se llama como sus columnas separadas por
   * comas.
   */
  public void finish() {
    pending.sort((a, b) -> Boolean.compare(a[0] == null, b[0] == null));
    for (Object[] key : pending) {
      ArrayList names = new ArrayList();
      for (Object name : (ArrayList) key[1]) {
        names.add(String.valueOf(name));
      }
      String indexName = key[0] != null ? (String) key[0] : String.join(",", names);
      ColumnList list = addTree(indexName, names, (Boolean) key[2]);
      if (key.length > 3) {
        foreignKeys.add(new ForeignKey(list, indexName, names.size(), (String) key[3],
            (String) key[4], (Character) key[5]));
      }
    }
    pending.clear();
  }

  private ColumnList addTree(String indexName, ArrayList names, boolean unique) {
    ArrayList keys = new ArrayList();
    for (Object columnName : names) {
      ColumnDef column = findColumn((String) columnName);
      if (column == null) {
        throw new ColumnNotFoundException((String) columnName);
      }
      keys.add(new IndexColumn(column, true));
    }
    ColumnList list = new ColumnList(keys, unique);
    list.number = trees.size();
    trees.add(list);
    addIndex(list, indexName, names.size(), unique);
    return list;
  }

  /** Quita una columna y los índices y claves que la usan. */
  public void dropColumn(String columnName) {
    ColumnDef column = findColumn(columnName);
    if (column == null) {
      throw new ColumnNotFoundException(columnName);
    }
    for (int i = trees.size() - 1; i >= 0; i--) {
      ColumnList list = trees.get(i);
      for (int c = 0; c < list.size(); c++) {
        if (list.getColumnDef(c).getColumn() == column) {
          dropTree(list);
          break;
        }
      }
    }
    columns.remove(column);
    for (int i = 0; i < columns.size(); i++) {
      columns.get(i).setPosition(i);
    }
  }

  /** Quita la clave primaria o única de esas columnas. */
  public void dropKey(ArrayList columnNames) {
    dropTree(findTree(columnNames, true));
  }

  /** Quita la clave ajena de esas columnas hacia esa tabla. */
  public void dropForeignKey(ArrayList columnNames, String refOwner, String refTable) {
    ColumnList list = findTree(columnNames, false);
    ForeignKey found = null;
    for (ForeignKey key : foreignKeys) {
      if (key.getColumns() == list && key.getReferencedTable().equals(refOwner + "." + refTable)) {
        found = key;
      }
    }
    if (found == null) {
      throw new DatabaseException("No existe la clave ajena " + columnNames + " en "
          + getQualifiedName());
    }
    dropTree(list);
  }

  private ColumnList findTree(ArrayList columnNames, boolean unique) {
    for (ColumnList list : trees) {
      if (list.isUnique() == unique && list.size() == columnNames.size()) {
        boolean same = true;
        for (int c = 0; c < list.size() && same; c++) {
          same = list.getColumnName(c).equals(String.valueOf(columnNames.get(c)));
        }
        if (same) {
          return list;
        }
      }
    }
    throw new DatabaseException("No existe la clave " + columnNames + " en " + getQualifiedName());
  }

  /** Quita un árbol con sus índices y claves ajenas, y renumera los siguientes. */
  private void dropTree(ColumnList list) {
    trees.remove(list);
    indexes.removeIf(index -> index.getColumns() == list);
    foreignKeys.removeIf(key -> key.getColumns() == list);
    for (int i = 0; i < trees.size(); i++) {
      trees.get(i).number = i;
    }
  }

  /** Pone el árbol de SYS.TREES en la posición de su número. */
  public void addColumnList(ColumnList list) {
    while (trees.size() <= list.getNumber()) {
      trees.add(null);
    }
    trees.set(list.getNumber(), list);
  }

  /** Índice con nombre sobre las primeras columnCount columnas de un árbol. */
  public void addIndex(ColumnList list, String indexName, int columnCount, boolean unique) {
    if (indexName.equals("PRIMARY KEY")) {
      list.primary = true;
    }
    indexes.add(new IndexDef(list, indexName, columnCount, unique));
  }

  /** Número de árboles de índice. */
  public int getIndexCount() {
    return trees.size();
  }

  /** Árbol de índice por su número. */
  public ColumnList getIndex(int number) {
    return trees.get(number);
  }

  /**
   * Número del árbol de un índice dado por su nombre ("PRIMARY KEY") o por sus primeras columnas
   * separadas por comas ("CREATOR,TBNAME"), o -1 si no hay ninguno.
   */
  public int findIndex(String indexName) {
    for (IndexDef index : indexes) {
      if (index.getName().equals(indexName)) {
        return index.getColumns().getNumber();
      }
    }
    String[] names = indexName.split(",");
    for (ColumnList list : trees) {
      boolean matches = names.length <= list.size();
      for (int i = 0; matches && i < names.length; i++) {
        matches = list.getColumnName(i).equals(names[i].trim());
      }
      if (matches) {
        return list.getNumber();
      }
    }
    return -1;
  }

  /** Índice con nombre sobre el árbol de ese número, o null. */
  public IndexDef getIndexInfo(int number) {
    for (IndexDef index : indexes) {
      if (index.getColumns().getNumber() == number) {
        return index;
      }
    }
    return null;
  }

  public boolean hasPrimaryKey() {
    return getPrimaryKey() != null;
  }

  /** Índice de la clave primaria, o null. */
  public IndexDef getPrimaryKey() {
    for (IndexDef index : indexes) {
      if (index.getName().equals("PRIMARY KEY")) {
        return index;
      }
    }
    return null;
  }

  /**
   * Posición de la columna de una clave primaria de una sola columna, o -1.
   */
  public int getPrimaryKeyColumn() {
    IndexDef key = getPrimaryKey();
    return key == null || key.getColumnCount() != 1 ? -1 : key.getColumns().getColumnType(0);
  }

  // --- claves ajenas

  public void addForeignKey(ColumnList list, String keyName, int columnCount, String refCreator,
      String refTable, char deleteRule) {
    foreignKeys.add(new ForeignKey(list, keyName, columnCount, refCreator, refTable, deleteRule));
  }

  public int getForeignKeyCount() {
    return foreignKeys.size();
  }

  public ForeignKey getForeignKey(int position) {
    return foreignKeys.get(position);
  }

  /** Nombres de las tablas que tienen claves ajenas hacia ésta. */
  public Set<String> getReferencingTables() {
    return referencingTables;
  }

  /**
   * Tablas cuya lista de referencias cambia con ésta: ella misma y las que referencia.
   */
  public Set<String> getDependents() {
    HashSet<String> dependents = new HashSet<>();
    dependents.add(getQualifiedName());
    for (ForeignKey key : foreignKeys) {
      dependents.add(key.getReferencedTable());
    }
    return dependents;
  }

  /** Vuelve a calcular qué tablas del catálogo la referencian. */
  public void resolveReferences(Collection tables) {
    HashSet<String> found = new HashSet<>();
    String qualifiedName = getQualifiedName();
    for (Object table : tables) {
      TableSchema schema = (TableSchema) table;
      for (ForeignKey key : schema.foreignKeys) {
        if (key.getReferencedTable().equals(qualifiedName)) {
          found.add(schema.getQualifiedName());
        }
      }
    }
    referencingTables = found;
  }

  // --- catálogo

  public void bindSchema(SchemaCatalog catalog) {
    this.catalog = catalog;
    resolveReferences(catalog.tables());
  }

  public void unlink() {
    this.catalog = null;
    referencingTables = new HashSet<>();
  }

  /**
   * Árbol que mejor sirve para buscar por igualdad en esas columnas: el que tiene más columnas
   * iniciales entre ellas y, a igualdad, el único cubierto entero o el de número menor.
   *
   * @param columnNames nombres de columna
   * @return número del árbol (sin columnas, el de la clave primaria), o -1 si ninguno empieza por
   *     una de ellas
   */
  public int findBestIndex(Set columnNames) {
    HashSet<String> names = new HashSet<>();
    for (Object name : columnNames) {
      names.add(String.valueOf(name));
    }
    // Sin columnas vale cualquier índice: el de la clave primaria recorre toda la tabla.
    if (names.isEmpty()) {
      return hasPrimaryKey() ? getPrimaryKey().getColumns().getNumber() : -1;
    }
    int best = -1;
    int bestCount = 0;
    boolean bestWhole = false;
    for (ColumnList list : trees) {
      int count = 0;
      while (count < list.size() && names.contains(list.getColumnName(count))) {
        count++;
      }
      boolean whole = list.isUnique() && count == list.size();
      if (count > bestCount || (count == bestCount && count > 0 && whole && !bestWhole)) {
        best = list.getNumber();
        bestCount = count;
        bestWhole = whole;
      }
    }
    return best;
  }

  // --- SQL

  private String sqlName(String defaultOwner) {
    return owner.equals(defaultOwner) ? name : getQualifiedName();
  }

  /** CREATE TABLE con solo las columnas; sin el propietario si es defaultOwner. */
  public String getCreateTableSql(String defaultOwner) {
    return createTableSql(defaultOwner, false);
  }

  /** CREATE TABLE con las columnas, la clave primaria y las claves únicas. */
  public String getCreateTableSqlWithKeys(String defaultOwner) {
    return createTableSql(defaultOwner, true);
  }

  private String createTableSql(String defaultOwner, boolean keys) {
    int padding = 0;
    for (ColumnDef column : columns) {
      padding = Math.max(padding, column.getName().length() + 1);
    }
    StringBuilder sql = new StringBuilder("CREATE TABLE ").append(sqlName(defaultOwner)).append(" (");
    String separator = "\n  ";
    for (ColumnDef column : columns) {
      sql.append(separator).append(column.toSql(padding));
      separator = ",\n  ";
    }
    if (keys) {
      for (IndexDef index : indexes) {
        if (index.isUnique()) {
          sql.append(separator).append(index.toSql());
        }
      }
    }
    return sql.append(")").toString();
  }

  /** ALTER TABLE que añade las claves ajenas, o null si no tiene. */
  public String getConstraintSql(String defaultOwner) {
    if (foreignKeys.isEmpty()) {
      return null;
    }
    StringBuilder sql = new StringBuilder("ALTER TABLE ").append(sqlName(defaultOwner));
    String separator = " ADD ";
    for (ForeignKey key : foreignKeys) {
      ColumnList list = key.getColumns();
      sql.append(separator).append("FOREIGN KEY (");
      for (int c = 0; c < key.getColumnCount(); c++) {
        sql.append(c == 0 ? "" : ",").append(list.getColumnName(c));
      }
      String referenced = key.getReferencedTable();
      if (referenced.startsWith(defaultOwner + ".")) {
        referenced = referenced.substring(defaultOwner.length() + 1);
      }
      sql.append(") REFERENCES ").append(referenced);
      if (key.getDeleteRule() == 'C') {
        sql.append(" ON DELETE CASCADE");
      } else if (key.getDeleteRule() == 'N') {
        sql.append(" ON DELETE SET NULL");
      }
      separator = ", ADD ";
    }
    return sql.toString();
  }

  /** ALTER TABLE que añade cada índice no único que no es de una clave ajena. */
  public List getIndexSqls(String defaultOwner) {
    ArrayList sqls = new ArrayList();
    for (IndexDef index : indexes) {
      boolean foreign = false;
      for (ForeignKey key : foreignKeys) {
        foreign |= key.getColumns() == index.getColumns();
      }
      if (!index.isUnique() && !foreign) {
        sqls.add("ALTER TABLE " + sqlName(defaultOwner) + " ADD " + index.toSql());
      }
    }
    return sqls;
  }

  // --- comparaciones

  /** Mismos árboles de índice, en el mismo orden y con las mismas columnas. */
  public boolean hasSameIndexLayout(TableSchema other) {
    if (trees.size() != other.trees.size()) {
      return false;
    }
    for (int i = 0; i < trees.size(); i++) {
      if (!trees.get(i).isCompatible(other.trees.get(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Indica si las filas guardadas con esta definición se leen bien con la otra: las columnas de
   * ésta siguen al principio de la otra con el mismo tipo.
   */
  public boolean isCompatibleWith(TableSchema other) {
    if (other.columns.size() < columns.size()) {
      return false;
    }
    for (int i = 0; i < columns.size(); i++) {
      if (columns.get(i).getType() != other.columns.get(i).getType()
          || !columns.get(i).getName().equals(other.columns.get(i).getName())) {
        return false;
      }
    }
    return true;
  }

  /** Misma tabla, columnas, árboles y claves. */
  public boolean sameStructure(TableSchema other) {
    if (!getQualifiedName().equals(other.getQualifiedName())
        || !columns.equals(other.columns) || !hasSameIndexLayout(other)
        || indexes.size() != other.indexes.size()
        || foreignKeys.size() != other.foreignKeys.size()) {
      return false;
    }
    for (int i = 0; i < indexes.size(); i++) {
      IndexDef index = indexes.get(i);
      IndexDef otherIndex = other.indexes.get(i);
      if (!index.getName().equals(otherIndex.getName())
          || index.getColumnCount() != otherIndex.getColumnCount()
          || index.getColumns().getNumber() != otherIndex.getColumns().getNumber()) {
        return false;
      }
    }
    for (int i = 0; i < foreignKeys.size(); i++) {
      ForeignKey key = foreignKeys.get(i);
      ForeignKey otherKey = other.foreignKeys.get(i);
      if (!key.getReferencedTable().equals(otherKey.getReferencedTable())
          || key.getColumns().getNumber() != otherKey.getColumns().getNumber()
          || key.getDeleteRule() != otherKey.getDeleteRule()) {
        return false;
      }
    }
    return true;
  }

  @Override
  public String toString() {
    return getQualifiedName();
  }
}
