package app.sales;

import java.util.ArrayList;

/**
 * Definición de un índice.
 */
public final class IndexDef implements Comparable {

	/** Lista de columnas del índice. */
	private ColumnList columns;
	/** Nombre del índice. */
	private final String name;
	/** Cantidad de columnas del índice. */
	private final int columnCount;
	/** Indica si es un índice único. */
	private final boolean unique;

	/**
	 * Crea un nuevo objeto IndexDef.
	 *
	 * @param columns Lista de columnas del índice.
	 * @param name Nombre del índice.
	 * @param columnCount Cantidad de columnas del índice.
	 * @param unique Indica si es un índice único.
	 */
	public IndexDef(final ColumnList columns, final String name, final int columnCount, final boolean unique) {

		// The column list is required, and a null list fails with AssertionError.
		if (columns == null) {
			throw new AssertionError();
		}
		this.columns = columns;
		this.name = name;
		this.columnCount = columnCount;
		this.unique = unique;

		// An index named PRIMARY KEY must be unique.
		if (this.name.equals("PRIMARY KEY") && !this.unique) {
			throw new AssertionError();
		}

		// The list may hold more columns than the index key. Only the first columnCount count, and
		// normalize drops the rest.
		if (this.columnCount > columns.size()) {
			throw new AssertionError();
		}
	}

	/**
	 * Crea un nuevo objeto IndexDef a partir de una lista de claves.
	 *
	 * @param name Nombre del índice.
	 * @param keys Lista de claves del índice.
	 * @param unique Indica si es un índice único.
	 */
	@SuppressWarnings("unchecked")
	public IndexDef(final String name, final ArrayList keys, final boolean unique) {

		this.columns = new ColumnList(keys, unique);
		this.name = name;
		// Every key passed becomes an index column.
		this.columnCount = keys.size();
		this.unique = unique;

		if (this.name.equals("PRIMARY KEY") && !this.unique) {
			throw new AssertionError();
		}
	}

	/**
	 * Reconstruye la lista de columnas con sólo las columnas del índice.
	 */
	@SuppressWarnings("unchecked")
	public void normalize() {

		// Keeps only the first columnCount keys. For example, a list of three with columnCount 2
		// is rebuilt with two.
		final ArrayList keys = new ArrayList(columnCount);

		for (int colNum = 0; colNum < columnCount; ++colNum) {
			keys.add(columns.getKey(colNum));
		}

		columns = new ColumnList(keys, unique);
	}

	/**
	 * Indica el nombre del índice.
	 *
	 * @return Nombre del índice.
	 */
	public String getName() {

		return name;
	}

	/**
	 * Indica la cantidad de columnas del índice.
	 *
	 * @return Cantidad de columnas del índice.
	 */
	public int getColumnCount() {

		return columnCount;
	}

	/**
	 * Indica si es un índice único.
	 *
	 * @return <code>true</code> si es un índice único.
	 */
	public boolean isUnique() {

		return unique;
	}

	/**
	 * Indica las columnas del índices.
	 *
	 * @return Columnas del índice.
	 */
	public ColumnList getColumns() {

		return columns;
	}

	/**
	 * Indica las columnas del índice.
	 *
	 * @param columns Columnas del índice.
	 */
	public void setColumns(final ColumnList columns) {

		// The replacement must be compatible with the current list, or AssertionError is thrown.
		if (!columns.isCompatible(this.columns)) {
			throw new AssertionError();
		}

		this.columns = columns;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(final Object obj) {

		// Accepts either an index or a bare name, so sorted indexes can be searched by name. Any
		// other type throws ClassCastException.
		final String objName = obj instanceof String ? (String) obj : ((IndexDef) obj).name;
		return name.compareTo(objName);
	}

	/**
	 * Indica si la columna con el nombre especificado forma parte de este índice.
	 *
	 * @param colName Nombre de la columna a buscar.
	 * @return <code>true</code> si la columna forma parte de este índice. En caso contrario, <code>false</code>.
	 */
	public boolean containsColumn(final String colName) {

		// Columns past columnCount are not part of the index and are not searched.
		for (int i = 0; i < columnCount; ++i) {
			if (columns.getColumnName(i).equals(colName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Genera la expresión en SQL de la definición del índice.
	 *
	 * @return Expresión en SQL de la definición del índice.
	 */
	public String toSql() {

		// The index name is not written, only its kind and columns, e.g. "UNIQUE (A,B DESC)". At
		// least one column is required.
		final StringBuilder s = new StringBuilder();
		if (unique) {
			if (name.equals("PRIMARY KEY")) {
				s.append("PRIMARY KEY ");
			} else {
				s.append("UNIQUE ");
			}
		} else {
			s.append("INDEX ");
		}

		s.append('(');
		s.append(columns.getColumnName(0));
		if (!columns.isAscending(0)) {
			s.append(" DESC");
		}

		for (int col = 1; col < columnCount; ++col) {
			s.append(',');
			s.append(columns.getColumnName(col));
			if (!columns.isAscending(col)) {
				s.append(" DESC");
			}
		}
		s.append(')');

		return s.toString();
	}
}
